/*
 * Holds a result code and a list of obesity age records, each with the obesity age, the user's
 * age, the measure moment, and the user and goal sequences with the goal's start and end.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class ObesityAgeRecord {
	public String result_code;
    public ArrayList<Info> list;

	public static class Info {
        public float obesity_age;
        public int user_age;
        public long measure_moment;

        public long user_seq;
        public long goal_seq;
        public long goal_start;
        public long goal_end;
	}
}
