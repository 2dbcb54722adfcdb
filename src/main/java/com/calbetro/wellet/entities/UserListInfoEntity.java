/*
 * Gson-mapped, serializable shape of a response that lists users: a result code and, under the
 * same "userInfo" key as the single-user response, a JSON array read into a list. Each entry holds
 * only identity and profile strings, with no body measurements.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UserListInfoEntity implements Serializable{

// user list info entity
    private static final long serialVersionUID = 8793108371705415057L;

    @SerializedName("result_code")
    public String result_code;

    /**
     * Stays null if the key is absent; an empty JSON array gives an empty list.
     */
    @SerializedName("userInfo")
    public ArrayList<UserInfo> results;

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

        @SerializedName("user_gender")
        public String user_gender;

        @SerializedName("user_email")
        public String user_email;
    }


}
