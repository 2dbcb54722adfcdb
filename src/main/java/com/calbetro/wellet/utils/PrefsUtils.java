package com.calbetro.wellet.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * Flags of the one-time guides, and the JSON form in which screens hand data to each other.
 */
public class PrefsUtils {

	public static final String PREFS_GUIDE_HOME = "PREFS_GUIDE_HOME";
	public static final String PREFS_GUIDE_DEVICE_CODE = "PREFS_GUIDE_DEVICE_CODE";

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void storeBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static String toJson(Object object) {
		return new Gson().toJson(object);
	}
}
