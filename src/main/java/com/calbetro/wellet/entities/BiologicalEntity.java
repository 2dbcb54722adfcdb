/*
 * Plain holder for a result code and a list of Biological items, each with text, an image URL, a
 * category, a time span and a weekly number.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class BiologicalEntity {
    public String result_code;

    public ArrayList<Biological> list;

    public static class Biological {
        public long seq;
        public int category;
        public String title;
        public String detail;
        public String imageUrl;
        public long startTime;
        public long endTime;
        public int weeklyNumber;
    }
}
