package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Heading of a hair test result section; results point at it through main_title_id,
 * which nothing reads.
 */
public class HairTestMainTitleEntity {
	@SerializedName("title")
	private String title;
	@SerializedName("content")
	private String content;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
