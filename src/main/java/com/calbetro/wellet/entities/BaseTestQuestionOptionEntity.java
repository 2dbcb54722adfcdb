package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Common parent of the question options: id and text from the quiz JSON. selected carries no
 * annotation; it is set while answering and travels with the answered test to the result screen.
 */
public class BaseTestQuestionOptionEntity {
	@SerializedName("id")
	private int id;
	@SerializedName("text")
	private String text;

	private boolean selected;

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
