package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Stress test content read through the questions and results keys; score carries no annotation
 * and grows through increaseScore.
 */
public class StressTestEntity extends BaseTestEntity {
	@SerializedName("questions")
	private ArrayList<StressTestQuestionEntity> questions;
	@SerializedName("results")
	private ArrayList<StressTestResultEntity> results;

	/**
	 * Starts at 0 for each new instance.
	 */
	private int score = 0;

	public ArrayList<StressTestQuestionEntity> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<StressTestQuestionEntity> questions) {
		this.questions = questions;
	}

	public ArrayList<StressTestResultEntity> getResults() {
		return results;
	}

	public int getScore() {
		return score;
	}

	public void increaseScore(int score) {
		this.score += score;
	}
}
