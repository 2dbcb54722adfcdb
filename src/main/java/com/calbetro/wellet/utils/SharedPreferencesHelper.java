/*
 * Wraps one app-private preferences file, WelletPrefs, with typed getters and setters; each setter
 * saves with apply, which updates memory at once and writes to disk in the background.
 */
package com.calbetro.wellet.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one private SharedPreferences file.
 */
public class SharedPreferencesHelper {

	private static final String PREFS_NAME = "WelletPrefs";
	private final SharedPreferences prefs;

	public SharedPreferencesHelper(Context context) {
		// Every helper, whatever Context it is built from, opens the same named file, so separate
		// instances see each other's values.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public void setLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public void setInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void setFloat(String key, float value) {
		prefs.edit().putFloat(key, value).apply();
	}

	/**
	 * The default comes back only when the key is absent; reading a key stored under another type
	 * throws ClassCastException.
	 */
	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}
}
