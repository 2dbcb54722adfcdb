/*
 * Thin static wrappers around android.util.Log that forward each message only while the private
 * isDebug flag is true; nothing in this class changes that flag. The class also holds a switch for
 * StrictMode checks and a byte-array formatter for log output.
 */
package com.calbetro.wellet.utils;

import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;

public class LogUtil {
	/**
	 * Logs every thread-policy violation, and logs leaked SQLite objects, which also go to
	 * DropBox.
	 */
	public static void activateStrictMode() {
		if (isDebug) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
					.penaltyDropBox().build());
		}
	}

	private static boolean isDebug = true;

	public static void debug(String TAG, String msg) {
		if (isDebug) {
			// Prefixing "" turns a null msg into the text "null"; println and the IOException
			// overload of w pass msg unchanged.
			Log.d(TAG, "" + msg);
		}
	}

	public static void error(String TAG, String msg) {
		if (isDebug) {
			Log.e(TAG, "" + msg);
		}
	}

	public static void error(String TAG, String message, Throwable e) {
		if (isDebug) {
			Log.e(TAG, "" + message, e);
		}
	}

	public static void info(String TAG, String msg) {
		if (isDebug) {
			Log.i(TAG, "" + msg);
		}
	}

	public static void verbose(String TAG, String msg) {
		if (isDebug) {
			Log.v(TAG, "" + msg);
		}
	}

	public static void d(String TAG, String msg) {
		if (isDebug) {
			Log.d(TAG, "" + msg);
		}
	}

	public static void e(String TAG, String msg) {
		if (isDebug) {
			Log.e(TAG, "" + msg);
		}
	}

	public static void e(String TAG, String message, Throwable e) {
		if (isDebug) {
			Log.e(TAG, "" + message, e);
		}
	}

	public static void i(String TAG, String msg) {
		if (isDebug) {
			Log.i(TAG, "" + msg);
		}
	}

	public static void v(String TAG, String msg) {
		if (isDebug) {
			Log.v(TAG, "" + msg);
		}
	}

	public static void w(String TAG, String msg) {
		if (isDebug) {
			Log.w(TAG, "" + msg);
		}
	}
	
	public static void println(int aPriority, String aTag, String msg) {
		if (isDebug) {
			Log.println(aPriority, aTag, msg);
		}
	}
	
	public static void w(String logTag, String msg, IOException e) {
		if (isDebug) {
			Log.w(logTag, msg, e);
		}
	}
	
	/**
	 * Writes each byte as a space, 0x and its unsigned hex digits without zero padding, so {5,
	 * -96} gives " 0x5 0xa0". Null or empty input yields an empty string.
	 */
	public static String getPackgetLogString(byte[] data) {
		String content = "";
		if (data != null && data.length > 0) {
			for (byte b : data) {
				content += String.format(" 0x%1x", b);
			}
		}
		return content;
	}

}
