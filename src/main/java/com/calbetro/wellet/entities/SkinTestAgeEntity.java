package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One age group of the skin test, as listed under "ages"; id is the age_id that options and
 * results refer to. Nothing reads it yet.
 */
public class SkinTestAgeEntity {
	@SerializedName("id")
	private int id;
	@SerializedName("title")
	private String title;
}
