package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Skin test question with its three options; selected starts as false and is set once an option
 * is chosen.
 */
public class SkinTestQuestionEntity extends BaseTestQuestionEntity {
	@SerializedName("options")
	private ArrayList<SkinTestQuestionOptionEntity> options;

	private boolean selected;

	public ArrayList<SkinTestQuestionOptionEntity> getOptions() {
		return options;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
