/*
 * Entry screen for signing in. With auto-login set it queries the stored user's known-record list
 * and opens the main screen; otherwise it shows the login form in a fragment. The main screen
 * receives a flag telling whether the server's first listed entry is missing from local history.
 * The back key and activity results are handled here on behalf of the fragment in the container.
 */
package com.calbetro.wellet.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.database.ReadHistory;
import com.calbetro.wellet.entities.UnknownKnownEntity;
import com.calbetro.wellet.fragment.BaseFragment;
import com.calbetro.wellet.fragment.LoginFragment;
import com.calbetro.welletbluetooth.R;

public class LoginActivity extends BaseFragmentActivity {
	/**
	 * Intent extra key for the new-record flag; MainActivity reads it, and IntroActivity also sets
	 * it.
	 */
	public static final String NEW_RECORD = "New_record";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// With auto-login on, no layout is set, so the screen stays blank until the lookup
		// answers.
		if (WelletApplication.getApplication().getSharedPreferencesHelper()
				.getBoolean("AUTO_LOGIN", false)) {
			callMainActivity();
		} else {
			setContentView(R.layout.activity_login);
			LoginFragment fragment = new LoginFragment();
			BaseFragment.setFragment(LoginActivity.this, fragment);
		}

	}

	/**
	 * Only a 200 result moves on to the main screen. Any other code leaves this activity as it is,
	 * and so does a network failure, since no error listener is passed.
	 */
	public void callMainActivity() {
		final long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper()
				.getLong("USER_SEQ", 0l);
		String url = String.format(ServerConfig.API_GET_KNOWN, "" + user_seq);
		SimpleJSONRequest<UnknownKnownEntity> method = new SimpleJSONRequest<UnknownKnownEntity>(
				Request.Method.GET, url, UnknownKnownEntity.class, null,
				new Response.Listener<UnknownKnownEntity>() {
					@Override
					public void onResponse(UnknownKnownEntity entity) {
						if ("200".equals(entity.result_code)) {

							SQLiteDatabase sqlDb = WelletApplication.getApplication().getSqlDb();
							ReadHistory read = new ReadHistory(sqlDb, user_seq+"");
							// new_record is true when the local history holds no events for the
							// first entry's measure_moment, and false with no entry at all.
							boolean new_record = !entity.list.isEmpty()
									&& read.getAllEventByDay(entity.list.get(0).measure_moment+"") == 0;
							startMainActivity(new_record);
						}
					}
				}, null);
		WelletApplication.getApplication().getRequestQueue().add(method);
	}

	/**
	 * finish keeps the login screen out of the way, so back from the main screen does not land
	 * here.
	 */
	private void startMainActivity(boolean new_record) {
		Intent i = new Intent(LoginActivity.this, MainActivity.class);
		i.putExtra(NEW_RECORD, new_record);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			FragmentManager fm = getFragmentManager();
			// With exactly one fragment entry, back closes the activity and is reported as
			// handled. Otherwise the base handler runs, and it asks the container's fragment
			// first.
			if (fm.getBackStackEntryCount() == 1) {
				finish();
				isHandle = true;
			}
			break;

		default:
			break;
		}
		if (!isHandle)
			return super.onKeyDown(keyCode, event);
		return isHandle;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FragmentManager mFragmentManager = getFragmentManager();
		// Passes each result on to the fragment in the container, if there is one, after the
		// activity's own handling.
		if (mFragmentManager.findFragmentById(R.id.container) != null)
			mFragmentManager.findFragmentById(R.id.container).onActivityResult(requestCode,
					resultCode, data);
	}

}
