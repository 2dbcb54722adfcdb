/*
 * Serializable response read through Gson, holding a result code and the room temperature and
 * humidity as floats under the key info.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserEnvironmentEntity implements Serializable {

	private static final long serialVersionUID = 7931613814817135853L;

	@SerializedName("result_code") public String result_code;
    @SerializedName("info") public UserEnvironment info;

	/**
	 * Serializable with its own fixed serialVersionUID so the outer object can be written with
	 * this nested value.
	 */
	public static class UserEnvironment implements Serializable {

		private static final long serialVersionUID = 6661533934246390444L;

		@SerializedName("temperature") public float temperature;
        @SerializedName("humidity") public float humidity;
	}
}
