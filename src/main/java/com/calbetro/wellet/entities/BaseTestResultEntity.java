package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Common parent of the test results: title, note and content. Each test reads the ones it shows.
 */
public class BaseTestResultEntity {
	@SerializedName("title")
	private String title;
	@SerializedName("content")
	private String content;
	@SerializedName("note")
	private String note;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getNote() {
		return note;
	}
}
