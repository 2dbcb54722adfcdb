package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Result shown when the option ids chosen on the special questions, in question order, equal
 * combinations. The element type is Integer so the parsed list compares equal to the chosen ids.
 */
public class HairTestSpecialResultEntity extends BaseTestResultEntity {
	@SerializedName("combinations")
	private ArrayList<Integer> combinations;

	public ArrayList<Integer> getCombinations() {
		return combinations;
	}
}
