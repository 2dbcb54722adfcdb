/*
 * Holds a result code and a list of exercise Info items. Like BiologicalEntity's items, each has
 * text, an image URL, a time span and a weekly number, and it adds three integer effect values and
 * three float body figures.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class ExerciseEntity {
    public String result_code;

    public ArrayList<Info> list;

    public static class Info {
        public long seq;
        public int division;
        public String title;
        public String detail;
        public String imageUrl;
        public long startTime;
        public long endTime;
        public int weeklyNumber;

        public int fatEffect;
        public int muscleEffect;
        public int weightEffect;

        public float weight;
        public float bodyFat;
        public float muscle;
    }
}
