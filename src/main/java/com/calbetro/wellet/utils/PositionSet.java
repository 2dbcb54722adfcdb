/*
 * Places a body-composition reading into four bands (weight, BMI, body fat and muscle), each a
 * position from 1 to 11. The constructor derives a standard BMI from age and gender, turns it into
 * a standard weight from height, and compares the user's values with fixed threshold tables. The
 * getters only add 1 to the stored 0-based positions.
 */
package com.calbetro.wellet.utils;

public class PositionSet {
	
	private static final float MAX_VALUE = 1000;
	private static final float MIN_VALUE = -1000;
	
	/*
	 * standard BMI by age group
	 */

	private static float BMITable[][] = {
		{ 3, 6, 9, 12, 15, 19, 29, 49, 65, 74, MAX_VALUE }, /* age limits */
		{ 15.8f, 15.5f, 16.3f, 18.0f, 20.1f, 21.1f, 21.0f, 21.0f, 21.0f, 22.5f, 22.0f }, /* used when gender is not "m" */
		{ 16.5f, 16.0f, 16.8f, 15.5f, 20.1f, 21.5f, 22.0f, 22.0f, 22.0f, 22.5f, 21.5f }	/* used when gender is "m" */
	};

	private static float WeightRateAndMuscleTable[] = {75,80,85,90,95,100,105,110,115,120,MAX_VALUE};
	private static float SubtractBMITable[] = {-10,-8,-6,-4,-2,0,2,4,6,8,MAX_VALUE};
	private static float FatPercentageTable[][] = {
		{MIN_VALUE, 5,7.5f,10,12.5f,15,17.5f,20,22.5f,25,27.5f},
		{MIN_VALUE, 13,15.5f,18,20.5f,23,25.5f,28,30.5f,33,35.5f}
	};
	
	int w_pos, bmi_pos, fat_pos, muscle_pos;
	
	/**
	 * Counts the thresholds the rate has reached, stopping at 10. A rate of 103.9 passes 75
	 * through 100 and stops at 105, giving 6.
	 */
	private int getWeightOrMusclePosition(float rate) {
		int p = 0;
		while (rate >= WeightRateAndMuscleTable[p] && p !=10) {
			p++;
		}
		return p;
	}
	
	private int getSubtractBMIPosition(float result) {
		int p = 0;
		while (result >= SubtractBMITable[p] && p !=10) {
			p++;
		}
		return p;
	}

	/**
	 * Picks the first age column whose limit is at least age, so age 30 lands in the 49 column.
	 * Gender "m" uses the last row, and any other string uses the middle one.
	 */
	private float getStdBMI(int age, final String gender) {
		int p = 0;

		while (age > BMITable[0][p] && p != 10) {
			p++;
		}
		return (gender.equals("m")) ? BMITable[2][p] : BMITable[1][p];
	}
	
	/**
	 * Scans down from index 10 while fat is at or below the threshold, ending at the highest index
	 * whose threshold is below fat. A male value of 18 stops at 17.5, giving 6. Only "f" selects
	 * the second row.
	 */
	private int getFatRatePosition(float fat, String gender) {
		int p = (gender.equals("f")) ? 1 : 0;
		int pos = 10;
		while(fat <= FatPercentageTable[p][pos] && pos !=0) {
			pos--;
		}
		return pos;
	}
	
	public PositionSet(float user_height, int user_age, String user_gender, float user_weight, float user_fat_percent, float user_bmi, float user_muscle) {

		float std_weight = getStdBMI(user_age, user_gender) * user_height * user_height / 10000;
		
		/*
		 * calculate w_pos (position of weight)
		 */
		float weight_rate = ((100 * user_weight) / std_weight);
		w_pos = getWeightOrMusclePosition(weight_rate);
		
		/*
		 * calculate bmi_pos (position of bmi)
		 */
		float subtractBMI = user_bmi - getStdBMI(user_age, user_gender);
		bmi_pos = getSubtractBMIPosition(subtractBMI);
		
		/*
		 * calculate fat_pos ( position of fat)
		 */
		fat_pos = getFatRatePosition(user_fat_percent, user_gender);
		
		/*
		 * calculate muscle_pos
		 */
		float multi = 0.8f;
		if (user_gender.equals("f")) {
			multi = 0.73f;
		}
		float std_muscle = std_weight * multi;
		float muscle_rate = (100 * user_muscle) / std_muscle;
		muscle_pos = getWeightOrMusclePosition(muscle_rate);
	}
	
	
	public int getW_pos() {
		return w_pos + 1;
	}
	public int getBmi_pos() {
		return bmi_pos + 1;
	}
	public int getFat_pos() {
		return fat_pos + 1;
	}
	public int getMuscle_pos() {
		return muscle_pos + 1;
	}
}
