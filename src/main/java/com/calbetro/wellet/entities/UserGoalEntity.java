/*
 * Serializable response read through Gson, holding a result code and one user goal. The goal has
 * target muscle, fat, weight and BMI values with a start and end time, and the latest measured
 * values with their registration moment. The nested class has a no-argument constructor, so Gson
 * runs its field initializers.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserGoalEntity implements Serializable {

	private static final long serialVersionUID = -512924076226688931L;
	@SerializedName("result_code") public String result_code;
    @SerializedName("userGoal") public UserGoal userGoal;

	public static class UserGoal implements Serializable {

		private static final long serialVersionUID = 3527496970982332323L;

		@SerializedName("goal_seq") public long goal_seq;
        /**
         * Stored here as a String, while most of the other entities hold user_seq as a long.
         */
        @SerializedName("user_seq") public String user_seq;
        @SerializedName("goal_muscle") public float goal_muscle;
        @SerializedName("goal_fat") public float goal_fat;
        @SerializedName("goal_weight") public float goal_weight;
        @SerializedName("goal_bmi") public float goal_bmi;
        @SerializedName("goal_start") public long goal_start;
        @SerializedName("goal_end") public long goal_end;
        /**
         * These fields have no annotation, so Gson maps them by their field names.
         */
        public long goal_registered_moment;
        public long latest_registered_moment;

        public float latest_muscle;
        public float latest_fat;
        public float latest_weight;
        public float latest_bmi;

        /**
         * Starts at -1, and that value stays when the JSON has no goal_type key, which lets
         * callers tell a missing goal type apart from 0.
         */
        @SerializedName("goal_type") public int goal_type = -1;
	}
}
