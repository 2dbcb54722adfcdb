package com.calbetro.wellet.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.fragment.MedicalTestFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Small helpers shared by the screens: number text, asset text, age, keyboard and touch area.
 */
public class GeneralUtil {

	/** One decimal, with a dot whatever the language, e.g. 70 gives "70.0". */
	public static String formatFloat(float value) {
		return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
				.format(value);
	}

	/** The self-test file suffix of the app's language, "_en" when it has no file of its own. */
	public static String getMedicalLanguage() {
		String lang = WelletApplication.getApplication().getLocale();
		return "_" + (MedicalTestFragment.SUPPORT_LANG.contains(lang) ? lang : "en");
	}

	/** The whole text of an asset file, or "" when it can't be read. */
	public static String readFromfile(String fileName, Context context) {
		try (InputStream in = context.getAssets().open(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** Age in whole years today for a birthday with a zero-based month. */
	public static int getAge(int year, int month, int day) {
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - year;
		int thisMonth = today.get(Calendar.MONTH);
		if (thisMonth < month || (thisMonth == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
			age--;
		}
		return age;
	}

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** Widens the view's touch area by the given pixels on every side, through its parent. */
	public static void increaseRectHit(final View view, final int extra) {
		final View parent = (View) view.getParent();
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect rect = new Rect();
				view.getHitRect(rect);
				rect.inset(-extra, -extra);
				parent.setTouchDelegate(new TouchDelegate(rect, view));
			}
		});
	}
}
