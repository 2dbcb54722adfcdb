/*
 * Skin test definition read through Gson from the keys ages, questions and results, added to its
 * base class fields. Its options and results each carry an age_id key. The getters return the
 * stored lists themselves, so edits made by callers change the entity.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SkinTestEntity extends BaseTestEntity {
	@SerializedName("ages")
	private ArrayList<SkinTestAgeEntity> ages;
	@SerializedName("questions")
	private ArrayList<SkinTestQuestionEntity> questions;
	@SerializedName("results")
	private ArrayList<SkinTestResultEntity> results;

	public ArrayList<SkinTestAgeEntity> getAges() {
		return ages;
	}

	public void setAges(ArrayList<SkinTestAgeEntity> ages) {
		this.ages = ages;
	}

	public ArrayList<SkinTestQuestionEntity> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<SkinTestQuestionEntity> questions) {
		this.questions = questions;
	}

	public ArrayList<SkinTestResultEntity> getResults() {
		return results;
	}

	public void setResults(ArrayList<SkinTestResultEntity> results) {
		this.results = results;
	}
}
