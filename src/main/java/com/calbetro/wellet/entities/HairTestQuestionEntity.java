/*
 * Hair test question read through Gson, holding the multiChoice, isSpecial and isFill flags and a
 * list of options. A per-question score and a selected flag sit beside the parsed data and are
 * changed through the setters and increaseScore.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HairTestQuestionEntity extends BaseTestQuestionEntity {
	@SerializedName("multiChoice")
	private boolean multiChoice;
	@SerializedName("isSpecial")
	private boolean isSpecial;
	/**
	 * The JSON key is isFill, not isFilter, so this annotation, and not the field name, decides
	 * which key sets the flag.
	 */
	@SerializedName("isFill")
	private boolean isFilter;
	@SerializedName("options")
	private ArrayList<HairTestQuestionOptionEntity> options;

	/**
	 * Starts at 0 and is only added to through increaseScore or replaced through setScore; two
	 * increaseScore(1) calls give 2.
	 */
	private int score = 0;
	/**
	 * Defaults to false until setSelected is called.
	 */
	private boolean selected;

	public boolean isMultiChoice() {
		return multiChoice;
	}

	public void setMultiChoice(boolean multiChoice) {
		this.multiChoice = multiChoice;
	}

	public boolean isSpecial() {
		return isSpecial;
	}

	public void setSpecial(boolean isSpecial) {
		this.isSpecial = isSpecial;
	}

	public boolean isFilter() {
		return isFilter;
	}

	public void setFilter(boolean isFilter) {
		this.isFilter = isFilter;
	}

	public ArrayList<HairTestQuestionOptionEntity> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<HairTestQuestionOptionEntity> options) {
		this.options = options;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getScore() {
		return score;
	}

	public void increaseScore(int score) {
		this.score += score;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
}
