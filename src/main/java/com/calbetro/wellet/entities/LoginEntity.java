/*
 * Login response read by Gson: a result code plus a nested UserData holding the user's numeric
 * sequence and device code.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

public class LoginEntity {
    @SerializedName("result_code")
    public String result_code;

    @SerializedName("userData")
    public UserData userData;

    public static class UserData {
        @SerializedName("user_seq")
        public long user_seq;
        @SerializedName("device_code")
        public String device_code;
    }
}
