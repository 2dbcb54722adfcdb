package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Adds score to the base option; it reads 0 when the key is absent.
 */
public class HairTestQuestionOptionEntity extends BaseTestQuestionOptionEntity {
	@SerializedName("score")
	private int score;

	public int getScore() {
		return score;
	}
}
