/*
 * Stress test result that adds an int max_range, read from JSON, to the base result fields.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

public class StressTestResultEntity extends BaseTestResultEntity {
	@SerializedName("max_range")
	private int maxRange;

	public int getMaxRange() {
		return maxRange;
	}

	public void setMaxRange(int maxRange) {
		this.maxRange = maxRange;
	}
}
