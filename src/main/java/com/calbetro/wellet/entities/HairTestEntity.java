/*
 * Hair test definition read through Gson from the keys main_titles, questions, results and
 * special_results, added to the fields of its base class. The getters return the stored lists
 * themselves, so a caller that edits a list changes the entity. A running score lives beside the
 * lists and is built up through increaseScore.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HairTestEntity extends BaseTestEntity {
	@SerializedName("main_titles")
	private ArrayList<HairTestMainTitleEntity> mainTitles;
	@SerializedName("questions")
	private ArrayList<HairTestQuestionEntity> questions;
	@SerializedName("results")
	private ArrayList<HairTestResultEntity> results;
	@SerializedName("special_results")
	private ArrayList<HairTestSpecialResultEntity> specialResults;

	/**
	 * Total for the current run, starting at 0; increaseScore(3) followed by increaseScore(2)
	 * leaves 5, and setScore(0) resets it before another run.
	 */
	private int score = 0;

	public ArrayList<HairTestMainTitleEntity> getMainTitles() {
		return mainTitles;
	}

	public void setMainTitles(ArrayList<HairTestMainTitleEntity> mainTitles) {
		this.mainTitles = mainTitles;
	}

	public ArrayList<HairTestQuestionEntity> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<HairTestQuestionEntity> questions) {
		this.questions = questions;
	}

	public ArrayList<HairTestSpecialResultEntity> getSpecialResults() {
		return specialResults;
	}

	public void setSpecialResults(ArrayList<HairTestSpecialResultEntity> specialResults) {
		this.specialResults = specialResults;
	}

	public ArrayList<HairTestResultEntity> getResults() {
		return results;
	}

	public void setResults(ArrayList<HairTestResultEntity> results) {
		this.results = results;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Adds to the total instead of replacing it; a negative argument lowers it, and int overflow
	 * wraps around.
	 */
	public void increaseScore(int score) {
		this.score += score;
	}
}
