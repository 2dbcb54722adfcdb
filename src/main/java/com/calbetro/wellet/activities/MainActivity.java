/*
 * Main screen that hosts the content fragments behind a navigation drawer and swaps them when a
 * drawer item is picked or back is pressed. On creation it reads the new-record flag from its
 * intent, sets up the drawer and makes sure a GCM registration id exists and is reported to the
 * backend. It also listens for local new-data broadcasts, which raise the flag and tell the
 * current fragment. Fragments read and write the flag through the NewRecordStatusListener methods.
 * A measurement that finishes with a result refreshes the cached measurement info before the trend
 * screen opens.
 */
package com.calbetro.wellet.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.entities.MeasurementInfoEntity;
import com.calbetro.wellet.fragment.BalanceTipFragment;
import com.calbetro.wellet.fragment.BaseFragment;
import com.calbetro.wellet.fragment.HomeFragment;
import com.calbetro.wellet.fragment.MedicalTestFragment;
import com.calbetro.wellet.fragment.ObesicyAgeFragment;
import com.calbetro.wellet.fragment.SettingFragment;
import com.calbetro.wellet.fragment.TrendFragment;
import com.calbetro.wellet.gcm.GCMManager;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.welletbluetooth.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends BaseFragmentActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		BaseFragment.NewRecordStatusListener {

	/**
	 * Drawer fragment taken from the layout; set up in onCreate, its item picks arrive in
	 * onNavigationDrawerItemSelected.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Action bar title, set by onSectionAttached and applied in restoreActionBar.
	 */
	private CharSequence mTitle;

	private int mFragmentID = 0;

	GoogleCloudMessaging gcm;

	/**
	 * GCM registration id: either the stored one or the one returned by background registration;
	 * it is sent to the backend.
	 */
	private String regid;

	/**
	 * Closes the progress dialog that checkGCMToken opened before registering. A message
	 * containing Error counts as a failure and shows the network popup; anything else is taken as
	 * the new id and reported.
	 */
	private GCMManager.GCMRegistratrionListener gcmRegistrationListener = new GCMManager.GCMRegistratrionListener() {
		@Override
		public void onGCMRegistratrionComplete(String msg) {
			showProgressImeadiatly(false);
			if (msg.contains("Error")) {

				showNetworkErroDialog();
			} else {
				regid = msg;
				sendRegistrationIdToBackend();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts from the flag passed by the login or intro screen, false when it is absent.
		new_record_status = getIntent().getBooleanExtra(LoginActivity.NEW_RECORD, false);

		setContentView(R.layout.activity_main);

		// The layout must be set first, because the drawer fragment is looked up from it and setUp
		// needs its views.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		checkGCMToken();

		// Registered here and unregistered in onDestroy, so notices arrive for the whole life of
		// the activity, including while it is paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(NOTIFY_NEW_DATA_INTENT));
		
		// The same constant also serves as a boolean extra; an intent carrying it as true marks
		// new data even when NEW_RECORD was false.
		if(getIntent().getBooleanExtra(NOTIFY_NEW_DATA_INTENT, false)){
			new_record_status = true;
		}
	}

	protected void sendRegistrationIdToBackend() {
		// USER_SEQ defaults to 0 and the device code to an empty string here.
		long user_seq = (WelletApplication.getApplication().getSharedPreferencesHelper()
				.getLong("USER_SEQ", 0l));
		String userDeviceCode = WelletApplication.getApplication().getSharedPreferencesHelper()
				.getString("USER_DEVICE_CODE", "");
		String device_code = "";
		try {
			// Encoded so the code fits in a query string; UTF-8 is always supported, so the empty
			// fallback is not reached in practice.
			device_code = URLEncoder.encode(userDeviceCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		String device_type = "ble";

		// Format arguments, in order: regid, user_seq, the encoded device code and the fixed type
		// ble.
		String request_URL = String.format(ServerConfig.API_REGIST_GCM, regid, user_seq,
				device_code, device_type);
		SimpleJSONRequest<CommonEntity> method = new SimpleJSONRequest<CommonEntity>(Request.Method.GET,
				request_URL, CommonEntity.class, null, new Response.Listener<CommonEntity>() {
					@Override
					public void onResponse(CommonEntity entity) {
						// The reply is only logged, and a failure is only logged too; nothing is
						// retried.
						LogUtil.d("Robin", "sendRegistrationIdToBackend: " + entity.result_code);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.d("Robin", "sendRegistrationIdToBackend: not success - "
								+ error.toString());

					}
				});
		WelletApplication.getApplication().getRequestQueue().add(method);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			FragmentManager fm = getFragmentManager();
			// With one entry left, back never closes the activity: on Home it asks for
			// confirmation, and elsewhere it returns to a new Home. The break makes onKeyDown
			// return true. With more entries the base handler runs, which lets the fragment act
			// first.
			if (fm.getBackStackEntryCount() == 1) {
				BaseFragment f = (BaseFragment) fm.findFragmentById(R.id.container);

				if (f != null && f instanceof HomeFragment) {
					((HomeFragment) f).showConfirmDialog();
				} else
					BaseFragment.setFragment(MainActivity.this, new HomeFragment());
				break;
			}
		}
			// falls through to the default handling

		default: {
			result = super.onKeyDown(keyCode, event);
		}
			break;
		}
		return result;
	}

	@SuppressWarnings("rawtypes")
	private boolean checkCurrentFragment(Class mClass) {

		FragmentManager mFragmentManager = getFragmentManager();
		return mFragmentManager.findFragmentById(R.id.container) != null
				&& mClass.equals(mFragmentManager.findFragmentById(R.id.container).getClass());
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		Intent intent;
		switch (position) {
		// -1 logs out: clearing AUTO_LOGIN stops the next launch from signing in, and CHECK_UNKNOW
		// is set to true before the login screen opens.
		case -1:
			// logout
			WelletApplication.getApplication().getSharedPreferencesHelper()
					.setBoolean("AUTO_LOGIN", false);

			WelletApplication.getApplication().getSharedPreferencesHelper()
					.setBoolean("CHECK_UNKNOW", true);

			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case 0:
			// Cases 0 to 5 replace the content only when a different screen is showing, so picking
			// the current screen leaves it in place.
			if (!checkCurrentFragment(HomeFragment.class)) {
				BaseFragment f = new HomeFragment();
				BaseFragment.setFragment(MainActivity.this, f);

			}
			break;
		case 1:
			if (!checkCurrentFragment(TrendFragment.class)) {
				BaseFragment f = new TrendFragment();
				BaseFragment.setFragment(MainActivity.this, f);
			}
			break;
		case 2:
			if (!checkCurrentFragment(ObesicyAgeFragment.class)) {
				BaseFragment f = new ObesicyAgeFragment();
				BaseFragment.setFragment(MainActivity.this, f);
			}
			break;
		case 3:
			if (!checkCurrentFragment(BalanceTipFragment.class)) {
				BaseFragment f = new BalanceTipFragment();
				BaseFragment.setFragment(MainActivity.this, f);
			}
			break;
		case 4:
			if (!checkCurrentFragment(MedicalTestFragment.class)) {
				BaseFragment f = new MedicalTestFragment();
				BaseFragment.setFragment(MainActivity.this, f);
			}
			break;
		case 5:
			if (!checkCurrentFragment(SettingFragment.class)) {
				BaseFragment f = new SettingFragment();
				BaseFragment.setFragment(MainActivity.this, f);
			}
			break;
		case 6:
			// measurement
			intent = new Intent(this, MeasurementActivity.class);
			// Request code 123 is matched in onActivityResult together with result code 111.
			startActivityForResult(intent, 123);
			break;
		// Positions outside -1 to 6 are ignored.
		default:
			break;
		}

	}

	public void openDrawer() {

		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.openDrawer(findViewById(R.id.navigation_drawer));
	}

	/**
	 * set content title
	 * */
	public void onSectionAttached(int number) {
		// Only sections 1 to 3 have titles; any other number leaves mTitle unchanged.
		switch (number) {
		case 1:
			mTitle = getString(R.string.title_section1);
			break;
		case 2:
			mTitle = getString(R.string.title_section2);
			break;
		case 3:
			mTitle = getString(R.string.title_section3);
			break;
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar, and then nothing is changed.
		if (actionBar != null) {
			Drawable drawable = getResources().getDrawable(R.drawable.action_bar_color);
			actionBar.setBackgroundDrawable(drawable);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(mTitle);
		}
	}

	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			// Must be created through newInstance, because onAttach reads the section number from
			// the arguments set here.
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			// The cast requires MainActivity as host; it sets the title for this section there.
			super.onAttach(activity);
			((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 123 with 111 means the measurement screen ended with a result; every other result goes
		// to the container's fragment.
		if (requestCode == 123 && resultCode == 111) {
			// Trend's current value is the cached measurement, so the new one is fetched first.
			final Response.Listener<MeasurementInfoEntity> openTrend = new Response.Listener<MeasurementInfoEntity>() {
				@Override
				public void onResponse(MeasurementInfoEntity response) {
					// Only a 200 reply replaces the cached info; on any other reply or an error,
					// the trend screen still opens with the old data.
					if (response != null && "200".equals(response.result_code)) {
						UserManager.getInstance(MainActivity.this).setMeasurementInfo(response);
					}
					BaseFragment f = new TrendFragment();
					BaseFragment.setFragment(MainActivity.this, f);
				}
			};
			// USER_SEQ defaults to 1 here.
			String url = String.format(ServerConfig.API_GET_MEASUREMENT_INFO, WelletApplication
					.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1) + "");
			WelletApplication.getApplication().getRequestQueue().add(new SimpleJSONRequest<MeasurementInfoEntity>(
					url, MeasurementInfoEntity.class, null, openTrend, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Errors reuse the success path with null, so the trend screen opens
							// either way.
							openTrend.onResponse(null);
						}
					}));
		} else {
			FragmentManager mFragmentManager = getFragmentManager();
			if (mFragmentManager.findFragmentById(R.id.container) != null)
				mFragmentManager.findFragmentById(R.id.container).onActivityResult(requestCode,
						resultCode, data);
		}
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(WelletApplication.getApplication()
						.getApplicationContext());
		// Returns true only for SUCCESS; every other code, recoverable or not, returns false, and
		// GCM setup is skipped.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
			}
			return false;
		}
		return true;
	}

	private void checkGCMToken() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(WelletApplication.getApplication()
					.getApplicationContext());
			regid = GCMManager.getRegistrationId(WelletApplication.getApplication()
					.getApplicationContext());
			// With no stored id, the blocking progress dialog is shown and registration runs in
			// the background; the listener hides the dialog. A stored id is resent to the backend
			// each time the activity is created.
			if (regid.isEmpty()) {
				showProgressImeadiatly(true);
				GCMManager.registerInBackground(WelletApplication.getApplication()
						.getApplicationContext(), gcmRegistrationListener);
			} else
				sendRegistrationIdToBackend();
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(NOTIFY_NEW_DATA_INTENT)) {
				// Only the first notice while the flag is false updates the screen. Later notices
				// are ignored until a fragment clears the flag through set_new_record_status.
				if(!new_record_status){
					new_record_status = true;
					BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.container);
					fragment.setNewRecordStatusVisible();
				}				
			}
		}
	};
	
	/**
	 * Used both as the broadcast action and as an intent extra key.
	 */
	public static String NOTIFY_NEW_DATA_INTENT="New record available";

	/**
	 * Set from intent extras and broadcasts; fragments read and change it through the listener
	 * methods below.
	 */
	public  boolean new_record_status = false;

	@Override
	public boolean get_new_record_status() {
		return new_record_status;
	}

	@Override
	public void set_new_record_status(boolean new_record_status) {
		this.new_record_status = new_record_status;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the destroyed activity receives no more
		// notices.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
}
