package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Common parent of the test questions: the question text. Options, selected and score live in the
 * subclasses.
 */
public class BaseTestQuestionEntity {
	@SerializedName("title")
	private String title;

	public String getTitle() {
		return title;
	}
}
