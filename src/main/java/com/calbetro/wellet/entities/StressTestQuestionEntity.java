/*
 * Stress test question read through Gson with its list of options. A yes counter and a selected
 * flag sit beside the parsed data and are updated by the caller.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StressTestQuestionEntity extends BaseTestQuestionEntity {
	@SerializedName("options")
	private ArrayList<StressTestQuestionOptionEntity> options;

	/**
	 * Starts at 0 and rises by one on each increaseYes call, so three calls give 3; setTotalYes(0)
	 * resets it.
	 */
	private int totalYes = 0;
	private boolean selected;

	public ArrayList<StressTestQuestionOptionEntity> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<StressTestQuestionOptionEntity> options) {
		this.options = options;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getTotalYes() {
		return totalYes;
	}

	public void setTotalYes(int totalYes) {
		this.totalYes = totalYes;
	}

	public void increaseYes() {
		totalYes++;
	}
}
