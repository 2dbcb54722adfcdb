/*
 * Holds a result code and a list of scale measurements, each with user and measurement sequences,
 * a measure moment, and the fat, fat percent, muscle, ffm, BMI and weight values.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class UnknownKnownEntity {
    public String result_code;

    public ArrayList<ScaleMeasurement> list;

    public static class ScaleMeasurement {
        /* Measurement data */

        public long user_seq;

        public long measurement_seq;
        public long measure_moment;

        public float fat;
        public float fat_percent;
        public float muscle;
        public float ffm;
        public float bmi;
        public float weight;
    }
}
