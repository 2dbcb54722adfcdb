/*
 * Skin test option that adds an int read from the key age_id to the base option fields.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

public class SkinTestQuestionOptionEntity extends BaseTestQuestionOptionEntity {
	@SerializedName("age_id")
	private int ageId;

	public int getAgeId() {
		return ageId;
	}

	public void setAgeId(int ageId) {
		this.ageId = ageId;
	}
}
