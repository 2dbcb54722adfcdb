/*
 * Holds a result code and a list, named info, of obesity analyses, each with obesity, body fat and
 * abdominal obesity ages, an analysis result text, and goal and timing fields.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class ObesityEntity {
    public String result_code;
    public ArrayList<Info> info;

    public static class Info {
        public long user_seq;
        public int user_age;
        public long goal_seq;
        public float obesity_age;
        public float body_fat_age;
        public float abdominal_obesity_age;
        public String analysis_result;
        public long measure_moment;
        public long goal_start;
        public long goal_end;
    }
}
