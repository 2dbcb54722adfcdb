/*
 * Serializable response read through Gson, mapping result_code and the key data to a
 * MeasurementInfo. That nested object holds one measurement's weight, BMI, fat, fat percent,
 * muscle and ffm values together with the user, measurement sequence and measure moment. Both
 * classes have constructors that fill every field and pin their serialVersionUID.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MeasurementInfoEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps Java serialization working across builds; changing it makes
	 * instances serialized earlier fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = -6125956736104007847L;

	@SerializedName("result_code") public String result_code;
    @SerializedName("data") public MeasurementInfo measurementInfo;

	public MeasurementInfoEntity( String result_code, MeasurementInfo measurementInfo )
	{
		this.result_code = result_code;
		this.measurementInfo = measurementInfo;
	}

	/**
	 * It also implements Serializable, because serializing the outer object with a non-null
	 * measurementInfo would otherwise throw NotSerializableException.
	 */
	public static class MeasurementInfo implements Serializable {

		private static final long serialVersionUID = -8704590013695911399L;

		@SerializedName("fat_percent") public float fat_percent;
        @SerializedName("muscle") public float muscle;
        @SerializedName("fat") public float fat;
        @SerializedName("user_seq") public long user_seq;
        @SerializedName("weight") public float weight;
        @SerializedName("ffm") public float ffm;
        @SerializedName("measure_moment") public long measure_moment;
        @SerializedName("measurement_seq") public long measurement_seq;
        @SerializedName("bmi") public float bmi;

		/**
		 * Parameters follow this order, not the JSON order. Most are floats, so swapping two float
		 * arguments, such as fat and muscle, still compiles and quietly stores wrong values.
		 */
		public MeasurementInfo( float fat_percent, float muscle, float fat, long user_seq, float weight, float ffm, long measure_moment, long measurement_seq, float bmi )
		{
			this.fat_percent = fat_percent;
			this.muscle = muscle;
			this.fat = fat;
			this.user_seq = user_seq;
			this.weight = weight;
			this.ffm = ffm;
			this.measure_moment = measure_moment;
			this.measurement_seq = measurement_seq;
			this.bmi = bmi;
		}
	}
}
