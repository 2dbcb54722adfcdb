/*
 * Pairs a float value with its update_at time string, which starts empty rather than null.
 */
package com.calbetro.wellet.entities;

public class HistoryEntity {

    /* Measuring/Modify time */
    public String update_at = "";

    public float value;
}
