package com.calbetro.wellet.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.utils.LogUtil;

import java.io.IOException;

/**
 * Keeps the GCM registration id of this install and obtains a new one in the background.
 */
public class GCMManager {

	private static final String TAG = "GCMManager";

	/** Preferences key of the stored registration id. */
	public static final String PROPERTY_REG_ID = "GCM_REGISTRATION_ID";

	/** Sender id of the push messages (the GCM project number of the server). */
	public static final String SENDER_ID = "wellet-push";

	/**
	 * Told once when registration ends: the registration id, or a message containing "Error".
	 */
	public interface GCMRegistratrionListener {
		public void onGCMRegistratrionComplete(String msg);
	}

	/**
	 * The stored registration id, or "" when this install has none yet.
	 */
	public static String getRegistrationId(Context context) {
		String registrationId = WelletApplication.getApplication().getSharedPreferencesHelper()
				.getString(PROPERTY_REG_ID, "");
		return registrationId == null ? "" : registrationId;
	}

	private static void storeRegistrationId(Context context, String regId) {
		WelletApplication.getApplication().getSharedPreferencesHelper()
				.setString(PROPERTY_REG_ID, regId);
	}

	/**
	 * Registers with GCM off the main thread, stores the id it gets, and tells the listener on the
	 * main thread.
	 */
	public static void registerInBackground(final Context context,
			final GCMRegistratrionListener listener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					String regid = gcm.register(SENDER_ID);
					storeRegistrationId(context, regid);
					msg = regid;
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				LogUtil.d(TAG, "registerInBackground: " + msg);
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				if (listener != null) {
					listener.onGCMRegistratrionComplete(msg);
				}
			}
		}.execute();
	}
}
