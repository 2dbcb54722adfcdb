/*
 * Holds a result code and a list of scale measurements. Each one ties a measurement sequence, user
 * sequence and device code to readings for weight, BMI, fat, fat percent, muscle and impedance.
 * measure_moment is a long, while registered_moment is kept as a string.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class GraphEntity {
    public String result_code;

    public ArrayList<ScaleMeasurement> list;

    public static class ScaleMeasurement {
        public long measurement_seq;
        public long user_seq;
        public String device_code;

        /* Measurement data */

        public float weight;
        public float bmi;
        public float fat;
        public float fat_percent;
        public float muscle;
        public float impedance;

        /* Wi-Fi Moment */
        public long measure_moment;
        /* Server Registration moment */
        public String registered_moment;
    }
}
