/*
 * Serializable response read through Gson: a result code and the user's weight, height, waist and
 * hip sizes. Each is a float mapped from the JSON key of the same name.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A fixed serialVersionUID keeps earlier serialized instances loadable; changing it makes them
 * fail with InvalidClassException.
 */
public class UserBodyInfoEntity implements Serializable {

	private static final long serialVersionUID = 2856958104730665994L;

	@SerializedName("result_code") public String result_code;
    @SerializedName("userBody") public UserBodyInfo userBody;

	/**
	 * Must itself be Serializable, because the outer object holds it in a field and serializing
	 * that field would otherwise throw NotSerializableException.
	 */
	public static class UserBodyInfo implements Serializable {

		private static final long serialVersionUID = 807112280740487807L;

		@SerializedName("user_weight") public float user_weight;
        @SerializedName("user_height") public float user_height;
        @SerializedName("user_waist") public float user_waist;
        @SerializedName("user_hip") public float user_hip;
	}
}
