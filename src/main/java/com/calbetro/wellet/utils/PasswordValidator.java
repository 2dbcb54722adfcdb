package com.calbetro.wellet.utils;

/**
 * Password rule holder for the sign-up screen. The first step only creates one; it checks no
 * rule beyond the fields being filled in and equal, so this class has nothing more to offer.
 */
public class PasswordValidator {

	public PasswordValidator() {
	}
}
