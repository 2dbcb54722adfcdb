/*
 * Scales a size in dp or sp to pixels by the screen's display metrics; sp also follows the user's
 * font size.
 */
package com.calbetro.wellet.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent and scaled sizes to pixels.
 */
public class Convert {

	/**
	 * Rounds to the nearest whole pixel, so 1.5 px gives 2; convertSpToPx keeps the fraction.
	 */
	public static int convertDpToPixel(float dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static float convertSpToPx(float sp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics());
	}
}
