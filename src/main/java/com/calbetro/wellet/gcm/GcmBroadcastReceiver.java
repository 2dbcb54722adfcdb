package com.calbetro.wellet.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.fragment.SettingFragment;
import com.calbetro.wellet.utils.LogUtil;

/**
 * Receives GCM push intents (com.google.android.c2dm.intent.RECEIVE). The server pushes when a new
 * record is stored, so a push message is passed on inside the app as the local broadcast
 * MainActivity.NOTIFY_NEW_DATA_INTENT, which shows the new-record badge, while the push switch
 * of Settings is on.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "GcmBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		LogUtil.d(TAG, "onReceive: " + messageType);
		// Send errors and deleted-message notices carry no new record; the Settings switch turns
		// pushes off.
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)
				&& WelletApplication.getApplication().getSharedPreferencesHelper()
						.getBoolean(SettingFragment.PUSH_NOTIFY, true)) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent(MainActivity.NOTIFY_NEW_DATA_INTENT));
		}
	}
}
