/*
 * Mutable record for one measurement: device code, user body sizes, room temperature and humidity,
 * the measured body values and user profile fields. Every field is public and also has a getter
 * and setter that only read or assign it, so both paths change the same state with no validation.
 * toString prints the device and measurement fields but not the user information block.
 */
package com.calbetro.wellet.entities;

public class MeasurementEntity {

	/**
	 * Omits nickname, gender, birthday and age, so they never appear in text built from this. A
	 * fresh instance prints serialCode='null' and user_seq=null, because string concatenation
	 * turns null into "null", and every float prints as 0.0.
	 */
	@Override
	public String toString() {
		return "MeasurementEntity{" +
				"serialCode='" + serialCode + '\'' +
				", user_seq=" + user_seq +
				", user_weight=" + user_weight +
				", user_height=" + user_height +
				", user_waist=" + user_waist +
				", user_hip=" + user_hip +
				", temperature=" + temperature +
				", humidity=" + humidity +
				", data01weight=" + data01weight +
				", data01bmi=" + data01bmi +
				", data01fat=" + data01fat +
				", data02mus=" + data02mus +
				", data02impedance=" + data02impedance +
				'}';
	}

	/************ Common *************/
	public String serialCode;                       // 기기코드
	/**
	 * Boxed Integer unlike the other numbers: it stays null until set, and unboxing it into an int
	 * while null throws NullPointerException.
	 */
	public Integer user_seq;                        // 사용자 시퀀스
	public float user_weight;                  		// 체중
	public float user_height;                  		// 신장
	public float user_waist;                   		// 허리둘레
	public float user_hip;                     		// 엉덩이둘레

	public float temperature;                       // 온도
	public float humidity;                          // 습도

	/********** Body Composition *********/
	public float data01weight;              		// 측정 체중
	public float data01bmi;                         // BMI
	public float data01fat;                         // 체지방률

	/********** Muscle-Fat Rate ***********/
	public float data02mus;                         // 근육
	public float data02impedance;                   // 인체임피던스

	/********** User Information *********/
	public String user_nickname;                    // 사용자명
	public String user_gender;                      // 성별
	public String user_birthday;                    // 생년월일
	/**
	 * Age is held as its own int beside user_birthday; nothing in this class derives one from the
	 * other.
	 */
	public int user_age;                            // 나이

	public String getSerialCode()
	{
		return serialCode;
	}

	public void setSerialCode( String serialCode )
	{
		this.serialCode = serialCode;
	}

	/**
	 * Returns the boxed value, so it can return null.
	 */
	public Integer getUser_seq()
	{
		return user_seq;
	}

	/**
	 * Accepts null, which then prints as null in toString.
	 */
	public void setUser_seq( Integer user_seq )
	{
		this.user_seq = user_seq;
	}

	public float getUser_weight()
	{
		return user_weight;
	}

	public void setUser_weight( float user_weight )
	{
		this.user_weight = user_weight;
	}

	public float getUser_height()
	{
		return user_height;
	}

	public void setUser_height( float user_height )
	{
		this.user_height = user_height;
	}

	public float getUser_waist() {
		return user_waist;
	}

	public void setUser_waist(float user_waist) {
		this.user_waist = user_waist;
	}

	public float getUser_hip() {
		return user_hip;
	}

	public void setUser_hip(float user_hip) {
		this.user_hip = user_hip;
	}

	public float getTemperature()
	{
		return temperature;
	}

	public void setTemperature( float temperature )
	{
		this.temperature = temperature;
	}

	public float getHumidity()
	{
		return humidity;
	}

	public void setHumidity( float humidity )
	{
		this.humidity = humidity;
	}


	public float getData01weight() {
		return data01weight;
	}

	public void setData01weight(float data01weight) {
		this.data01weight = data01weight;
	}

	public float getData01bmi()
	{
		return data01bmi;
	}

	public void setData01bmi( float data01bmi )
	{
		this.data01bmi = data01bmi;
	}

	public float getData01fat()
	{
		return data01fat;
	}

	public void setData01fat( float data01fat )
	{
		this.data01fat = data01fat;
	}

	public float getData02mus()
	{
		return data02mus;
	}

	public void setData02mus( float data02mus )
	{
		this.data02mus = data02mus;
	}

	public float getData02impedance()
	{
		return data02impedance;
	}

	public void setData02impedance( float data02impedance )
	{
		this.data02impedance = data02impedance;
	}

	public String getUser_nickname()
	{
		return user_nickname;
	}

	public void setUser_nickname( String user_nickname )
	{
		this.user_nickname = user_nickname;
	}

	public String getUser_gender()
	{
		return user_gender;
	}

	public void setUser_gender( String user_gender )
	{
		this.user_gender = user_gender;
	}

	public String getUser_birthday()
	{
		return user_birthday;
	}

	public void setUser_birthday( String user_birthday )
	{
		this.user_birthday = user_birthday;
	}

	public int getUser_age()
	{
		return user_age;
	}

	public void setUser_age( int user_age )
	{
		this.user_age = user_age;
	}
}
