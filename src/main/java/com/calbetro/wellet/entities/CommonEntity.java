/*
 * Minimal response carrying only result_code, which Gson maps from the JSON key of the same name.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

public class CommonEntity {
    @SerializedName("result_code")
    public String result_code;
}
