/*
 * Splash screen that waits two seconds and then routes the user. With auto-login off it opens the
 * login screen. With auto-login on it fires a time-service request, whose reply is saved in
 * milliseconds, and looks up the stored user's known-record list to open the main screen or fall
 * back to login. The delayed routing sits on one Handler, which onPause clears and onResume
 * re-posts. Every key press is swallowed while the screen is up.
 */
package com.calbetro.wellet.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.database.ReadHistory;
import com.calbetro.wellet.entities.UnknownKnownEntity;
import com.calbetro.welletbluetooth.R;

public class IntroActivity extends Activity {

	/**
	 * Runs the delayed routing on the main thread; onPause clears everything queued on it.
	 */
	private Handler handler = new Handler();

	private Response.Listener<String> listener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			// Takes the text between the first timestamp tags, which is seconds since the epoch,
			// and stores it times 1000 under dATE. A body holding <timestamp>1500</timestamp>
			// stores 1500000. If a tag is missing, substring throws; the exception is caught and
			// logged, and the stored value stays as it was.
			try {
				String first = "<timestamp>";
				String last = "</timestamp>";
				int indexOfFirst = response.indexOf(first);
				int indexOfLast = response.indexOf(last);
				String value = response.substring(indexOfFirst + first.length(), indexOfLast);
				WelletApplication.getApplication().getSharedPreferencesHelper()
						.setLong("dATE", Long.parseLong(value) * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_intro);

		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onResume() {
		// Runs on every resume; onPause drops the routing not yet run, so one is pending at a time.
		handleForIntro();

		super.onResume();
	}

	@Override
	protected void onPause() {
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	
	private void handleForIntro(){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (IntroActivity.this != null) {
					if (WelletApplication.getApplication().getSharedPreferencesHelper().getBoolean("AUTO_LOGIN", false)) {
						// The time request runs alongside autoLogin with no error listener, so a
						// failed request leaves dATE unchanged. Its URL comes from the wellet.time
						// system property or its default.
						StringRequest strReq = new StringRequest(
								System.getProperty("wellet.time", "http://api.timezonedb.com") + "/?zone=America/Los_Angeles&key=YOUR_TIMEZONEDB_API_KEY", listener,
								null);
						WelletApplication.getApplication().getRequestQueue().add(strReq);
						autoLogin();						
					} else {
						// finish removes the splash, so back from the login screen does not return
						// here.
						Intent i = new Intent(IntroActivity.this, LoginActivity.class);
						startActivity(i);
						finish();
					}
				}
			}
		}, 2000);
	}
	
	private void autoLogin(){
		// Defaults to 0 when no user has been stored.
		final long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper()
				.getLong("USER_SEQ", 0l);
		String url = String.format(ServerConfig.API_GET_KNOWN, "" + user_seq);
		SimpleJSONRequest<UnknownKnownEntity> method = new SimpleJSONRequest<UnknownKnownEntity>(
				Request.Method.GET, url, UnknownKnownEntity.class, null,
				new Response.Listener<UnknownKnownEntity>() {
					@Override
					public void onResponse(UnknownKnownEntity entity) {

						Log.d("TST", "TEST : " + entity.result_code);
						// result_code is compared as a string; any code other than 200 is treated
						// as a refusal.
						if ("200".equals(entity.result_code)) {

							SQLiteDatabase sqlDb = WelletApplication.getApplication().getSqlDb();
							ReadHistory read = new ReadHistory(sqlDb, user_seq+"");
							// Only the first list entry is checked. No local events for its
							// measure_moment means a new record; an empty list means none.
							boolean new_record = !entity.list.isEmpty()
									&& read.getAllEventByDay(entity.list.get(0).measure_moment+"") == 0;
							autoStartMainActivity(new_record);
						} else {
							Toast.makeText(getApplicationContext(), "자동로그인 할 수 없습니다.",
									Toast.LENGTH_SHORT).show();
							// Clearing AUTO_LOGIN sends the next launch straight to the login
							// screen.
							WelletApplication.getApplication().getSharedPreferencesHelper()
									.setBoolean("AUTO_LOGIN", false);
							Intent i = new Intent(IntroActivity.this, LoginActivity.class);
							startActivity(i);
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed lookup falls back to the login form, as a refused one does.
						Toast.makeText(getApplicationContext(), "자동로그인 할 수 없습니다.",
								Toast.LENGTH_SHORT).show();
						WelletApplication.getApplication().getSharedPreferencesHelper()
								.setBoolean("AUTO_LOGIN", false);
						Intent i = new Intent(IntroActivity.this, LoginActivity.class);
						startActivity(i);
						finish();
					}
				});
		WelletApplication.getApplication().getRequestQueue().add(method);
	}
	
	private void autoStartMainActivity(boolean new_record){
		Intent i = new Intent(IntroActivity.this, MainActivity.class);
		i.putExtra(LoginActivity.NEW_RECORD, new_record);
		startActivity(i);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes every key, back included, so the splash cannot be left before it routes itself.
		return true;
	}
}
