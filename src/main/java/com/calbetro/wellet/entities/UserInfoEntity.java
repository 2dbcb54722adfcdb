/*
 * Gson-mapped, serializable shape of a single-user response: a result code plus one nested user
 * record read from the "userInfo" key. The nested record holds profile strings and body sizes. It
 * is a static class, so it can be deserialized without an outer instance.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfoEntity implements Serializable{

    //user info entity
    private static final long serialVersionUID = 8793108371705415057L;

    @SerializedName("result_code")
    public String result_code;

    @SerializedName("userInfo")
    public UserInfo results;

    public static class UserInfo implements Serializable {
        private static final long serialVersionUID = -2719389785755433795L;

        @SerializedName("user_seq")
        public Integer user_seq;

        @SerializedName("user_name")
        public String user_name;

        @SerializedName("user_nickname")
        public String user_nickname;

        @SerializedName("user_birthday")
        public String user_birthday;

        @SerializedName("user_picture_url")
        public String user_picture_url;

        /**
         * Body sizes are primitive floats, so a key missing from the JSON leaves 0 rather than
         * null, unlike the boxed user_seq.
         */
        @SerializedName("user_height")
        public float user_height;

        @SerializedName("user_weight")
        public float user_weight;

        @SerializedName("user_waist")
        public float user_waist;

        @SerializedName("user_hip")
        public float user_hip;

        @SerializedName("user_gender")
        public String user_gender;

        @SerializedName("user_email")
        public String user_email;
    }


}
