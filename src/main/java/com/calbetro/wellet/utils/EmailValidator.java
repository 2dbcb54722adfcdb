package com.calbetro.wellet.utils;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: a local part, "@", and a domain of dot-separated labels
 * ending in a top-level name of at least two letters.
 */
public class EmailValidator {

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");

	/** True when the text is an e-mail address; false for null or any other text. */
	public static boolean validate(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}
}
