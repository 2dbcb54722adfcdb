/*
 * Computes goal figures for a goal type from age, height in metres and sex. BMI comes from a table
 * row chosen by age band, and the muscle and fat ratios come from tables chosen by sex. The
 * results are rounded to one decimal and returned as BMI, weight, fat percentage and muscle.
 */
package com.calbetro.wellet.utils;

import com.calbetro.wellet.common.Constant;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GoalCalculation {
    /**
     * @param height   米
     * @return 0: BMI, 1: TARGET_WEIGHT, 2: TARGET_FAT, 3: TARGET_MUSCLE
     */
    public static float[] getGoal(int age, float height, int goalType, boolean isMan) {
        // Outside ages 1 to 100 no branch matches, so bmi, weight and muscle all come out 0.
        float bmi = 0;
        // 计算bmi
        if (isMan) {
            // Age bands 1–12, 13–20 and 21–100 select rows 0, 1 and 2; goalType selects the
            // column.
            if (age >= 1 && age <= 12) {
                bmi = Constant.BMI_MAN[0][goalType];
            } else if (age >= 13 && age <= 20) {
                bmi = Constant.BMI_MAN[1][goalType];
            } else if (age >= 21 && age <= 100) {
                bmi = Constant.BMI_MAN[2][goalType];
            }
        } else {
            if (age >= 1 && age <= 12) {
                bmi = Constant.BMI_WOMAN[0][goalType];
            } else if (age >= 13 && age <= 20) {
                bmi = Constant.BMI_WOMAN[1][goalType];
            } else if (age >= 21 && age <= 100) {
                bmi = Constant.BMI_WOMAN[2][goalType];
            }
        }

        // Row 0 is for men, row 1 for women.
        float muscle_ratio = isMan ? Constant.MUSCLE_RATIO[0][goalType] : Constant.MUSCLE_RATIO[1][goalType];
        float fat_ratio = isMan ? Constant.FAT_RATIO[0][goalType] : Constant.FAT_RATIO[1][goalType];

        // 固定小数点为'.'，以便Float.valueOf能解析
        DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
        // Weight is bmi × height², e.g. bmi 22 and height 1.75 give 67.375, formatted as "67.4";
        // "#.#" drops a trailing zero, so 67.0 becomes "67".
        float weight = Float.valueOf(df.format(bmi * height * height));
        float muscle = Float.valueOf(df.format(weight * muscle_ratio));
        // The ratio is turned into a percentage, e.g. 0.15 becomes 15.
        float fat = Float.valueOf(df.format(fat_ratio * 100));

        // Muscle comes from the already rounded weight; fat is a percentage, as the screens show it.
        return new float[]{bmi, weight, fat, muscle};

    }
}
