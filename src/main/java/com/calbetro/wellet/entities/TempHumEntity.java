/*
 * Holds a result code, an average temperature kept as a string, and a list of temperature and
 * humidity readings. Each reading is a pair of floats with a device code and a registration moment
 * that is a long, unlike the string form used in GraphEntity.
 */
package com.calbetro.wellet.entities;

import java.util.ArrayList;

public class TempHumEntity {
    public String result_code;

    public String avg_temp;

    public ArrayList<TempHumInfo> list;

    public static class TempHumInfo {
        /* ============= Measurement Data ==============*/

        /* Temperature & Humidity */
        public float temp;
        public float hum;
        public String device_code;

        /* Server Registration Moment */
        public long registered_moment;
    }
}
