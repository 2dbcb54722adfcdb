/*
 * Runs one measurement session with a Bluetooth LE body-composition device: it scans for nearby
 * devices whose name matches, connects to them in turn, and authenticates each one against the
 * stored device code. It then sends the user profile fetched from the server, polls until a
 * measurement is ready, and reads two data sets before uploading the results and the temperature
 * and humidity. Broadcasts from BluetoothLeService arrive in mReceiver, which checks each reply
 * against mCurrentState and calls procManager for the next step. procManager sends the next framed
 * packet built by getPacket and getDataPacket and arms retrySendThread. mCurrentState, retryCnt,
 * lastSendPacket, mTryoutCount and measurementData are shared across these callbacks, all of which
 * run through mHandler or the receiver.
 */
package com.calbetro.wellet.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.bluetooth.BluetoothLeService;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.entities.MeasurementEntity;
import com.calbetro.wellet.entities.UserBodyInfoEntity;
import com.calbetro.wellet.entities.UserInfoEntity;
import com.calbetro.wellet.utils.GeneralUtil;
import com.calbetro.wellet.utils.LogUtil;
import com.calbetro.welletbluetooth.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Implements the permission callback so onRequestPermissionsResult receives the answer to the
 * location request made in doDiscovery.
 */
public class MeasurementActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = "MeasurementActivity";

	// 상태값.
	public static final int STATE_AUTHORIZING = 0; 
	/**
	 * The odd values 1, 3, 5, 6, 8, 9, 11 and 12 are also compared with the EXTRA_TYPE byte of
	 * each received reply, so they double as reply type codes; changing any of them breaks that
	 * matching.
	 */
	public static final int STATE_AUTHORIZING_RESULT = 1;
	public static final int STATE_SEND_USERDATA = 2;
	public static final int STATE_USERDATA_RESULT = 3;
	public static final int STATE_CHECK_MEASUREMENT= 4;
	public static final int STATE_CHECK_MEASUREMENT_RESULT_NACK = 5;
	public static final int STATE_CHECK_MEASUREMENT_RESULT_ACK = 6;
	public static final int STATE_REQUEST_DATA_1 = 7;
	public static final int STATE_DATA_1_RESULT_ACK = 8;
	public static final int STATE_DATA_1_RESULT_NACK = 9;
	public static final int STATE_REQUEST_DATA_2 = 10;
	public static final int STATE_DATA_2_RESULT_ACK = 11;
	public static final int STATE_DATA_2_RESULT_NACK = 12;
	public static final int STATE_ALL_DONE = 13;
	/**
	 * These two negative states are only ever held in mCurrentState; no branch compares them with
	 * a received type.
	 */
	public static final int STATE_CONNECTING = -1;
	public static final int STATE_SCANNING = -2;

	/**
	 * Set by procManager for every protocol step and reset to STATE_SCANNING on create and on
	 * retry; the receiver uses it to accept only the reply that belongs to the step in progress.
	 */
	private int mCurrentState;

	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Milliseconds that discovery runs before expireTimeDiscovery decides between connecting and
	 * showing the retry button.
	 */
	public static final int SCAN_PERIOD = 10000;

	private BluetoothLeService mBluetoothLeService;	
	/**
	 * Candidate devices in the order they will be tried; procConnecting indexes it with
	 * mTryoutCount.
	 */
	private ArrayList<BluetoothDevice> mScannedDeviceList;
	/**
	 * Device of the latest connect attempt; its address is stored as the saved device once
	 * authorization succeeds.
	 */
	private BluetoothDevice mCurrentDevice = null;

	protected View menuBtn;
	protected View optionBtn;
	protected TextView screenName;
	protected TextView userName;
	
	protected Button confirmButton;
	protected TextView mMessageTextView;
	
	private boolean mConnected = false;

	/**
	 * While true, a disconnect that finds every candidate tried does not replace the confirm
	 * button with the exit button.
	 */
	private boolean mIsWaitingConfirm = false;
	// Set when the measurement upload fails, which can happen before the result shows.
	private boolean mIsUploadFailed = false;
	/**
	 * True when the only candidate is the stored device; on a second failed authorization the
	 * stored address is cleared and a full search starts instead of trying another device.
	 */
	private boolean useSavedDevice = false;
	private String mTextViewMessage = "";

	/**
	 * Per-step count of failed replies, reset to 0 whenever a step succeeds; most steps allow one
	 * repeat of the request, and the measurement poll allows more.
	 */
	private int retryCnt = 0;

	private Handler mHandler = new Handler();
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Index of the next device in mScannedDeviceList to connect to; it equals the number already
	 * tried.
	 */
	private int mTryoutCount;

	/**
	 * Copy of the last request; retrySendThread resends it, and a null value makes that runnable
	 * do nothing.
	 */
	private byte[] lastSendPacket;
	private int retrySendCount = 0;
	/**
	 * With 2 here, retrySendThread sends the packet three more times after the first send before
	 * it gives up.
	 */
	public final int MAX_RETYR_COUNT = 2;
	public final int RETRY_PERIOD = 1500;

	/**
	 * Shares the value 1 with REQUEST_ENABLE_BT without clashing, since permission results and
	 * activity results arrive through different callbacks.
	 */
	private final static int REQUEST_COARSE_LOCATION_PERMISSIONS = 1;

	/**
	 * Created again at each authorization, filled by the user data and decode steps, and then read
	 * by the upload requests and the result view.
	 */
	private MeasurementEntity measurementData;


	/**
	 * ACTION_FOUND comes from the system during discovery; the other actions come from
	 * BluetoothLeService. checkDevice registers the filter, and onDestroy unregisters it.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_measurement);

		LogUtil.d(TAG, "onCreate");

		// checkDevice also sets mBluetoothAdapter and registers mReceiver, so it has to succeed
		// before anything below runs.
		if(checkDevice()) {
			confirmButton = (Button) findViewById(R.id.measurement_confirm);
			mMessageTextView = (TextView) findViewById(R.id.statusText);

			mTextViewMessage = "";
	   	  	// Common Menu Bar
	   	  	menuBtn = findViewById(R.id.common_menu_id);
	   	  	if(menuBtn != null) {
	   	  		menuBtn.setOnClickListener(new View.OnClickListener() {	
	   	  			@Override
	   	  			public void onClick(View v) {
	   	  				finish();
	   	  			}
	   	  		});
	   	  	}

			// 인증 및 체크
			mCurrentState = STATE_SCANNING;
			mScannedDeviceList = new ArrayList<BluetoothDevice>();

			// Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected
			// runs, and each use of the service later in the session depends on it.
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "onResume");
		
		// Every resume that finds the state still STATE_SCANNING restarts discovery, including a
		// return from the enable-Bluetooth or permission dialog; each restart empties the list and
		// resets the tryout count.
		switch(mCurrentState) {
			case STATE_SCANNING:
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
				
				// Discovery starts even while the enable request is still pending; if the user
				// cancels it, onActivityResult finishes the activity.
				doDiscovery();		
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without BLE or an adapter onCreate finished before registering and binding: nothing to undo.
		if (mBluetoothAdapter == null) {
			return;
		}
		// onCancelDiscovery also removes the pending expireTimeDiscovery timer.
		onCancelDiscovery();
		// Polls, resends, connects and the result display still pending end with the screen.
		mHandler.removeCallbacksAndMessages(null);

		// 기기와 접속 끊음.
		if(mBluetoothLeService!=null) {
			mBluetoothLeService.disconnect();
			try {
				// Gives the disconnect CLOSE_DELAY_MS (600 ms) on the calling thread before close
				// releases the connection; the same order appears everywhere the link is torn
				// down.
				Thread.sleep(MeasurementActivity.CLOSE_DELAY_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mBluetoothLeService.close();
		}

		mBluetoothLeService = null;

		unbindService(mServiceConnection);
		unregisterReceiver(mReceiver);

		LogUtil.d(TAG, "onDestroy");		
	}

	/**
	 * Keeps mTextViewMessage in step with what the status view shows.
	 */
	private void writeLogMessage(String log) {
		mTextViewMessage = log;
		mMessageTextView.setText(mTextViewMessage);
	}

	/**
	 * Returns the screen to its in-progress look: the result hidden, the progress shown, and the
	 * button hidden, disabled and back to its normal style and text.
	 */
	private void disableConfirmBtn() {
		findViewById(R.id.measurement_result).setVisibility(View.GONE);
		findViewById(R.id.measurement_progress).setVisibility(View.VISIBLE);
		confirmButton.setEnabled(false);
		confirmButton.setVisibility(View.INVISIBLE);
		confirmButton.setBackgroundResource(R.drawable.btn_common_selector);
		confirmButton.setText("CONFIRM");
	}

	/**
	 * Failure variant that offers a new search. The status becomes msg, a line break and the retry
	 * guide, so an empty msg leaves only the guide on a second line.
	 */
	private void changeToRetryBtn(String msg) {
		onCancelDiscovery();
		
		writeLogMessage(msg + "\n" + getResources().getString(R.string.measure_fail_retry_guide));
		findViewById(R.id.measurement_progress).setVisibility(View.GONE);
		confirmButton.setEnabled(true);			
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setBackgroundResource(R.drawable.btn_red_common_selector);
		confirmButton.setText(R.string.btn_title_retry);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resetting to STATE_SCANNING first makes later GATT broadcasts for the old link
				// fall outside the STATE_CONNECTING checks in mReceiver.
				mCurrentState = STATE_SCANNING;

				// 기기와 접속 끊음.
				if(mBluetoothLeService!=null) {
					mBluetoothLeService.disconnect();
					try {
						Thread.sleep(MeasurementActivity.CLOSE_DELAY_MS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
					
					mBluetoothLeService.close();
				}

				disableConfirmBtn();
				doDiscovery();
			}
		});
	}

	/**
	 * Failure variant with no new search: the button says exit and only closes the screen.
	 * mReceiver uses it once every candidate device has been tried.
	 */
	private void changeToRetryBtn() {
		onCancelDiscovery();
		
		writeLogMessage(getResources().getString(R.string.measure_fail_retry_guide));
		findViewById(R.id.measurement_progress).setVisibility(View.GONE);
		confirmButton.setEnabled(true);			
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setBackgroundResource(R.drawable.btn_red_common_selector);
		confirmButton.setText(getResources().getString(R.string.measure_exit_btn_title));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Returns false when BLE or an adapter is missing, and the caller then finishes the activity.
	 * mReceiver is only registered on success, which is why onDestroy can treat a null adapter as
	 * having nothing to undo.
	 */
	private boolean checkDevice() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			return false;
		}

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			return false;
		}
		registerReceiver(mReceiver, makeGattUpdateIntentFilter());
		return true;
	}

	/**
	 * Discovery needs coarse location. If it is not yet granted, the search continues in
	 * onRequestPermissionsResult once the user answers.
	 */
	private void doDiscovery() {
	    int hasPermission = ActivityCompat.checkSelfPermission(MeasurementActivity.this,
	            Manifest.permission.ACCESS_COARSE_LOCATION);

	    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
	        continueDoDiscovery();
	    } else {
	        ActivityCompat.requestPermissions(MeasurementActivity.this,
	                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
	                REQUEST_COARSE_LOCATION_PERMISSIONS);
	    }
	}

	/**
	 * Resets the list and the tryout count so that a new search does not reuse the candidates or
	 * the position of an earlier one.
	 */
	private void continueDoDiscovery() {
		LogUtil.d(TAG, "continueDoDiscovery");
		
		mScannedDeviceList.clear();
		mScannedDeviceList = new ArrayList<BluetoothDevice>();
		mTryoutCount = 0;

		// 기기 검색 시작.
		writeLogMessage(getResources().getString(R.string.measure_device_searching));
		// Cancelling first drops any running discovery and any earlier timer, so repeated calls
		// leave only one 10 second timer pending.
		onCancelDiscovery();
		mBluetoothAdapter.startDiscovery();
		mHandler.postDelayed(expireTimeDiscovery, SCAN_PERIOD);
	}
	
	/**
	 * Stops both the system discovery and the expiry timer; changeToRetryBtn and the stored-device
	 * match also use it to end a search early.
	 */
	private void onCancelDiscovery() {
		mHandler.removeCallbacks(expireTimeDiscovery);	
		LogUtil.d(TAG, "onCancelDiscovery  state : " + mBluetoothAdapter.isDiscovering());
		mBluetoothAdapter.cancelDiscovery();
	}

	/**
	 * Runs SCAN_PERIOD after discovery starts unless it was cancelled earlier. With no candidates
	 * it shows the retry button; otherwise procManager starts connecting to the first candidate.
	 */
	Runnable expireTimeDiscovery = new Runnable() {		
		@Override
		public void run() {
			onCancelDiscovery();

			LogUtil.d(TAG, "ACTION_DISCOVERY_FINISHED");
			if(mScannedDeviceList.size() < 1) {
				Toast.makeText(getApplicationContext(), R.string.measure_fail_to_searching_device, Toast.LENGTH_LONG).show();
				changeToRetryBtn(getResources().getString(R.string.measure_fail_to_searching_device));
			} else {
				LogUtil.d(TAG, "\uae30\uae30 \uac80\uc0c9\uc744 \uc644\ub8cc\ud558\uc600\uc2b5\ub2c8\ub2e4. " + mScannedDeviceList.size() + "\uac1c");
				procManager(STATE_CONNECTING);			
			}				
		}
	};

	/**
	 * An empty grantResults, as when the request is interrupted, counts as a refusal and closes
	 * the screen, just as a denial does.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_COARSE_LOCATION_PERMISSIONS: {
	            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					continueDoDiscovery();
	            } else {
	                Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_LONG).show();
	                finish();
	            }
	        }
	    }
	}

	/**
	 * initialize failing closes the screen; on an unexpected unbind the field goes null, and the
	 * null checks before each disconnect and send respect that.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Declining to enable Bluetooth ends the session; every other result goes to the default
	 * handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Single dispatcher for discovery results and link events. Each protocol reply is matched
	 * against mCurrentState and its type byte, and it either advances the state through
	 * procManager, repeats the request, or shows a failure button.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d(TAG, "BLE : " + device.getName() + " - " + device.getAddress());

				// DEVICE MAC 와 비교해서 
				if(device != null) {
					if(device.getName()!=null){
						// Only named devices whose name contains the fixed text become candidates;
						// devices without a name are ignored.
						if(device.getName().contains("Wellet Smart Balance")) {
							// 모든 Device를 검색하여 저장해둠.
							String stored_address = WelletApplication.getApplication().getSharedPreferencesHelper().getString("BLE_DEVICE_ADDR", "");
							
							// 등록된 디바이스가 없는경우
							if(TextUtils.isEmpty(stored_address)) {
								// The system can report the same device several times during one
								// search; comparing addresses keeps each device in the list once.
								boolean duplicate = false;
								for(BluetoothDevice tempDevice:mScannedDeviceList) {
									if(tempDevice.getAddress().equals(device.getAddress())) {
										duplicate = true;
									} 
								}
	
								if(!duplicate) {
									mScannedDeviceList.add(device);
								}
							// 등록된 디바이스가 있는경우			
							} else if (device.getAddress().equals(stored_address)){
									// 이전에 등록된 이력이 있으면 이 기기만 붙음.
									mScannedDeviceList.clear();
									// With a stored address, devices at any other address are
									// never added. If the stored device does not appear within
									// SCAN_PERIOD, the list stays empty and the retry button
									// shows.
									useSavedDevice = true;
									mScannedDeviceList.add(device);
									
									// 검색취소
									onCancelDiscovery();
									
									// Connecting starts one second after discovery is cancelled,
									// through procManager, which switches to the UI thread itself.
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											procManager(STATE_CONNECTING);
										}
									}, 1000);
							}
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				LogUtil.d(TAG, "ACTION_DISCOVERY_FINISHED");
				if(mScannedDeviceList.size() < 1) {
					Toast.makeText(getApplicationContext(), R.string.measure_fail_to_searching_device, Toast.LENGTH_LONG).show();
					changeToRetryBtn(getResources().getString(R.string.measure_fail_to_searching_device));
				} else {
					LogUtil.d(TAG, "\uae30\uae30 \uac80\uc0c9\uc744 \uc644\ub8cc\ud558\uc600\uc2b5\ub2c8\ub2e4. " + mScannedDeviceList.size() + "\uac1c");
					procManager(STATE_CONNECTING);			
				}
			} else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				LogUtil.d(TAG, "ACTION_GATT_CONNECTED");

				switch(mCurrentState) {
					case STATE_CONNECTING:
						writeLogMessage(getResources().getString(R.string.measure_device_connected));
						break;
				}

			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				LogUtil.d(TAG, "ACTION_GATT_DISCONNECTED");
				// 등록된 디바이스 있을경우
				String stored_address = WelletApplication.getApplication().getSharedPreferencesHelper().getString("BLE_DEVICE_ADDR", "");
				// With no stored device, each disconnect moves on to the next candidate. For
				// example, with three candidates a first disconnect arrives when mTryoutCount is
				// 1, so the second device is tried; only when mTryoutCount reaches 3 does the else
				// branch run.
				if(TextUtils.isEmpty(stored_address) && mTryoutCount < mScannedDeviceList.size()) {
					LogUtil.d(TAG, "ACTION_GATT_DISCONNECTED  1111");
					// 다음 기기로 접속할 것임.
					procManager(STATE_CONNECTING);
				} else {
					// The exit button shows only once every candidate has been tried and no result
					// is waiting for the upload answer.
					if(mTryoutCount >= mScannedDeviceList.size() && !mIsWaitingConfirm) {
						changeToRetryBtn();
					}
						
					// A disconnect can still arrive once the service is gone (screen closed, service lost).
					if(mBluetoothLeService!=null) {
						mBluetoothLeService.disconnect();
						try {
							Thread.sleep(MeasurementActivity.CLOSE_DELAY_MS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mBluetoothLeService.close();
					}
				}
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				LogUtil.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");

				switch(mCurrentState) {
					// Authorization starts only once services are known, because the requests are
					// written to the discovered services.
					case STATE_CONNECTING:
						writeLogMessage(getString(R.string.measure_doing_weight) + " (1/3)");						
						procManager(STATE_AUTHORIZING);
						retryCnt =0;
						break;
				}
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				String receivedDataStr = intent.getStringExtra(BluetoothLeService.EXTRA_DATA_STRING);
				byte[] receivedData = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_BYTE);
				byte receivedType = intent.getByteExtra(BluetoothLeService.EXTRA_TYPE, (byte)-99);

				// Any reply counts as a response to the last request: the pending resend is
				// cancelled before the reply is examined.
				retryVariableInit();
				mHandler.removeCallbacks(retrySendThread);

				// A reply type that does not fit the current state falls through to the final else
				// branch and is only logged.
				if(mCurrentState == STATE_AUTHORIZING && receivedType == STATE_AUTHORIZING_RESULT) {
					if(procCheckAckAuth(receivedData)) {
						writeLogMessage(getString(R.string.measure_doing_weight) + " (2/3)");
						// Saving the address makes the next search accept only this device.
						WelletApplication.getApplication().getSharedPreferencesHelper().setString("BLE_DEVICE_ADDR", mCurrentDevice.getAddress());
						procManager(STATE_SEND_USERDATA);
						retryCnt =0;
					} else {
						// The first failure repeats the request to the same device. The second
						// failure either drops the stored address and searches again, or moves on
						// to the next candidate.
						if(retryCnt>0) {
							if(useSavedDevice) {
								WelletApplication.getApplication().getSharedPreferencesHelper().setString("BLE_DEVICE_ADDR", "");
								useSavedDevice = false;
								doDiscovery();
							} else {
								LogUtil.d(TAG, "\uc5ec\uae30\ub85c\ub3c4 \uc624\ub294\uac00 --  \uc7ac\uc2dc\ub3c4");								
								procManager(STATE_CONNECTING);
							}
						} else {
							LogUtil.d(TAG, "\uc5ec\uae30\ub85c\ub3c4 \uc624\ub294\uac00???");							
							procManager(STATE_AUTHORIZING);								
							retryCnt++;
						}
					}					
				} else if(mCurrentState == STATE_SEND_USERDATA && receivedType == STATE_USERDATA_RESULT) {
					if(procCheckAck(receivedData)) {
						procManager(STATE_CHECK_MEASUREMENT);
						retryCnt =0;
					} else {
						if(retryCnt>0) {
							changeToRetryBtn(getResources().getString(R.string.measure_fail_to_searching_device));	
						} else {
							procManager(STATE_SEND_USERDATA);								
							retryCnt++;
						}
					}
				} else if(mCurrentState == STATE_CHECK_MEASUREMENT && receivedType == STATE_CHECK_MEASUREMENT_RESULT_NACK) {
					// The device answers NACK until the measurement is ready, so the request is
					// repeated once a second. retryCnt goes up inside the delayed runnable, so
					// eleven repeats are sent, and a twelfth NACK (with retryCnt at 11) shows the
					// failure.
					if(retryCnt>10) {
						changeToRetryBtn(getResources().getString(R.string.measure_fail_to_measure));	
					} else {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								procManager(STATE_CHECK_MEASUREMENT);
								retryCnt++;
							}
						}, 1000);
					}
				} else if(mCurrentState == STATE_CHECK_MEASUREMENT && receivedType == STATE_CHECK_MEASUREMENT_RESULT_ACK) {
					// The ACK to the readiness check carries the temperature and humidity, which
					// are decoded before the first data request goes out.
					procDecodeTempHumidity(receivedData);
					procManager(STATE_REQUEST_DATA_1);
					retryCnt =0;
					
					writeLogMessage(getString(R.string.measure_doing_weight) + " (3/3)");						
				} else if(mCurrentState == STATE_REQUEST_DATA_1 && receivedType == STATE_DATA_1_RESULT_ACK) {
					// Weight, BMI and fat arrive in the first data reply; the second request
					// follows at once.
					procDecodeData1(receivedData);
					procManager(STATE_REQUEST_DATA_2);
					retryCnt =0;
				} else if(mCurrentState == STATE_REQUEST_DATA_1 && receivedType == STATE_DATA_1_RESULT_NACK) {
					// One repeat of the first data request is allowed; a second NACK shows the
					// failure.
					if(retryCnt>0) {
						changeToRetryBtn(getResources().getString(R.string.measure_error_generator));	
					} else {
						procManager(STATE_REQUEST_DATA_1);								
						retryCnt++;
					}
				} else if(mCurrentState == STATE_REQUEST_DATA_2 && receivedType == STATE_DATA_2_RESULT_ACK) {
					// Muscle and impedance complete the set, and STATE_ALL_DONE starts the
					// uploads.
					procDecodeData2(receivedData);
					procManager(STATE_ALL_DONE);
					retryCnt =0;
				} else if(mCurrentState == STATE_REQUEST_DATA_2 && receivedType == STATE_DATA_2_RESULT_NACK) {
					if(retryCnt>0) {
						changeToRetryBtn(getResources().getString(R.string.measure_error_generator));	
					} else {
						procManager(STATE_REQUEST_DATA_2);								
						retryCnt++;
					}
				} else {	
					// An unmatched reply leaves mCurrentState unchanged.
					Log.d(TAG, "Unvalid Message / STATE : " + mCurrentState + ", TYPE : " + receivedType + ", DATA : " + receivedDataStr + ", BYTE : " + receivedData);
				}
			}
		}
	};

	/**
	 * Armed RETRY_PERIOD after each tracked send. The first run resends, with retrySendCount going
	 * from 0 to 1; the second resends, with the count going to 2; the third resends again, finds 2
	 * not below MAX_RETYR_COUNT, and closes the link and shows the no-response message, about 4.5
	 * seconds after the first send.
	 */
	private Runnable retrySendThread = new Runnable() {		
		@Override
		public void run() {
			if(lastSendPacket!=null && mBluetoothLeService!=null) {
				LogUtil.d(TAG, "retry packet : " + LogUtil.getPackgetLogString(lastSendPacket));
				mBluetoothLeService.sendDataPacket(lastSendPacket);
				if(retrySendCount < MAX_RETYR_COUNT) {
					mHandler.postDelayed(this, RETRY_PERIOD);
					retrySendCount++;
				} else {
					if(mBluetoothLeService!=null) {
						mBluetoothLeService.disconnect();
						try {
							Thread.sleep(MeasurementActivity.CLOSE_DELAY_MS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mBluetoothLeService.close();
					}
					
					retryVariableInit();
					changeToRetryBtn(getResources().getString(R.string.measure_no_repose_from_device));	
				}
			}
		}
	};

	/**
	 * Clearing lastSendPacket makes any retrySendThread run that is still queued do nothing.
	 */
	private void retryVariableInit() {
		lastSendPacket = null;				
		retrySendCount = 0;
	}

	/**
	 * Sets mCurrentState before each send so the reply is matched against the right step. Every
	 * request except STATE_ALL_DONE saves a copy in lastSendPacket and arms retrySendThread.
	 */
	private void procManager(int stateMsg) {
		switch(stateMsg) {
			case STATE_CONNECTING:
				mCurrentState = STATE_CONNECTING;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						procConnecting();			
					}
				});
				// 기기 접속. ( 이전에 접속한 이력 있을 경우, 있던 기기) 
				break;
			case STATE_AUTHORIZING:
				// A fresh entity per authorization keeps values from an earlier attempt out of the
				// upload; the serial code is read back from it for every later packet.
				measurementData = new MeasurementEntity();
				// 인증 요청
				measurementData.setSerialCode(WelletApplication.getApplication().getSharedPreferencesHelper().getString("USER_DEVICE_CODE", ""));
				mCurrentState = STATE_AUTHORIZING;
				byte[] authPacket = getPacket(STATE_AUTHORIZING, measurementData.getSerialCode());
				lastSendPacket = Arrays.copyOf(authPacket, authPacket.length);
				mBluetoothLeService.sendDataPacket(lastSendPacket);
				mHandler.postDelayed(retrySendThread, RETRY_PERIOD);
				break;
			case STATE_SEND_USERDATA:
				mCurrentState = STATE_SEND_USERDATA;
				procSendUserData();
				break;
			case STATE_CHECK_MEASUREMENT:
				mCurrentState = STATE_CHECK_MEASUREMENT;
				byte[] checkPacket = getPacket(STATE_CHECK_MEASUREMENT, measurementData.getSerialCode());
				lastSendPacket = Arrays.copyOf(checkPacket, checkPacket.length);
				mBluetoothLeService.sendDataPacket(lastSendPacket);
				mHandler.postDelayed(retrySendThread, RETRY_PERIOD);
				break;
			case STATE_REQUEST_DATA_1:
				mCurrentState = STATE_REQUEST_DATA_1;
				byte[] data1Packet = getPacket(STATE_REQUEST_DATA_1, measurementData.getSerialCode());
				lastSendPacket = Arrays.copyOf(data1Packet, data1Packet.length);
				mBluetoothLeService.sendDataPacket(lastSendPacket);
				mHandler.postDelayed(retrySendThread, RETRY_PERIOD);
				break;
			case STATE_REQUEST_DATA_2:
				mCurrentState = STATE_REQUEST_DATA_2;					
				byte[] data2Packet = getPacket(STATE_REQUEST_DATA_2, measurementData.getSerialCode());
				lastSendPacket = Arrays.copyOf(data2Packet, data2Packet.length);
				mBluetoothLeService.sendDataPacket(lastSendPacket);
				mHandler.postDelayed(retrySendThread, RETRY_PERIOD);
				break;
			case STATE_ALL_DONE:
				mCurrentState = STATE_ALL_DONE;
				// The final packet is sent once, with no copy and no resend timer, so no reply to
				// it is awaited.
				mBluetoothLeService.sendDataPacket(getPacket(STATE_ALL_DONE, measurementData.getSerialCode()));
				lastSendPacket = null;
				procRequestToServer();
				
				// The result view appears 500 ms later, while the measurement upload is already
				// queued; mIsUploadFailed covers an upload that fails inside that gap.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						procAllDone();
					}
				}, 500);
				
				// 습도온도
				procHumRequestToServer();
				break;
		}
	}
	
	/**
	 * Each call consumes one candidate. Once the list is used up, or is empty, it shows the
	 * authorization failure with the retry button instead. Nothing happens while the service is
	 * not bound.
	 */
	private void procConnecting() {
		if(mBluetoothLeService!=null) {
			if(mTryoutCount < mScannedDeviceList.size()) {
				mCurrentDevice = mScannedDeviceList.get(mTryoutCount);
				
				mBluetoothLeService.connect(mCurrentDevice.getAddress());
				mTryoutCount++;
			} else {
				// With an empty list the message is still shown, through changeToRetryBtn below.
				if(mScannedDeviceList.size() != 0) {
					LogUtil.d(TAG, "\ubaa8\ub4e0 \uae30\uae30 \uc2b9\uc778 \uc2e4\ud328");
					// 모든 기기 테스트 실패.
					writeLogMessage(getResources().getString(R.string.measure_fail_to_auth));
				}

				changeToRetryBtn(getResources().getString(R.string.measure_fail_to_auth));
			}
		}
	}


	// 인증 요청이 응답 ok 에 대한 스캔된 Device 처리
	private boolean procCheckAckAuth(byte[] rData) {
		// Requires an ACK and also requires characters 1 to 11 of the reply to equal the stored
		// device code; a device that answers ACK with another code is treated as a failed
		// authorization.
		boolean returnVal = false;
		if(procCheckAck(rData)) {
			String serialKeyDevice = new String(rData).substring(1, 12);
			String serialKeyMobile = WelletApplication.getApplication().getSharedPreferencesHelper().getString("USER_DEVICE_CODE", "");
			// 이 기기가 기기코드와 동일함.
			if(serialKeyDevice.equals(serialKeyMobile)) {
				returnVal = true;
			}
		}

		return returnVal;
	}
	

	/**
	 * Reply layout: byte 0 is the result, characters 1 to 11 the serial key, byte 12 an order
	 * value, and characters 13 and 14 a version. The decoded reply therefore has to be at least 15
	 * characters long. Only a result byte of 0x01 counts as an ACK.
	 */
	private boolean procCheckAck(byte[] rData) {
		String dataStr = new String (rData);

		byte result = rData[0];	
		String serialKey = dataStr.substring(1, 12);
		byte order = rData[12];
		String version = dataStr.substring(13, 15);

		LogUtil.i("MeasurementActivity", " --> ACK / result : " 
				+ result + " , serial key : " + serialKey + " , order : " + order + " , version : " + version);
		
		return result == 0x01;
	}

	private void procSendUserData() {
		// Falls back to user 1 when no user sequence is stored.
		long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1);
		
		// Two chained requests, profile first and body data second; a failure or a non-200 code in
		// either shows the retry button and sends nothing to the device.
		WelletApplication.getApplication().getRequestQueue().add(
				new SimpleJSONRequest<UserInfoEntity>(
						String.format(ServerConfig.API_GET_USER_INFO, "" + user_seq), UserInfoEntity.class, null, new Response.Listener<UserInfoEntity>() {
							@Override
							public void onResponse(final UserInfoEntity userInfo) {
								if(userInfo != null && "200".equals(userInfo.result_code)) {
									WelletApplication.getApplication().getRequestQueue().add(new SimpleJSONRequest<UserBodyInfoEntity>
									
									(String.format(ServerConfig.API_GET_BODY_INFO, "" + user_seq), UserBodyInfoEntity.class, null, new Response.Listener<UserBodyInfoEntity>() {
										@Override
										public void onResponse(final UserBodyInfoEntity userBodyInfo) {
											if(userBodyInfo != null && "200".equals(userBodyInfo.result_code)) {
												userInfo.results.user_seq = Integer.valueOf(String.valueOf(user_seq));
												userInfo.results.user_height = userBodyInfo.userBody.user_height;
												userInfo.results.user_hip = userBodyInfo.userBody.user_hip;
												userInfo.results.user_weight = userBodyInfo.userBody.user_weight;
												userInfo.results.user_waist = userBodyInfo.userBody.user_waist;
												
												// Age is the current year minus the birth year plus
												// one, capped at 99. For example, a birth year 30
												// years back gives 31. A birthday that does not
												// parse, or a year of 0, leaves the age at 0.
												int iAge = 0;
												try {
													int iBirthTemp = Integer.parseInt(userInfo.results.user_birthday.substring(0,  4));
													if(iBirthTemp != 0) {
														Calendar cal = Calendar.getInstance();
														int iYear = cal.get(Calendar.YEAR);
														iAge = iYear - iBirthTemp + 1;
														if(iAge > 99) {
															iAge = 99;
														}
													}
												} catch (Exception e) {
												}
												
												// Payload is gender, then the height rounded to
												// three digits, then the age as two digits, then up
												// to six nickname characters. For example, a height
												// of 95.6 becomes "096" and an age of 7 becomes
												// "07".
												String userDataString = "";
	
												userDataString += userInfo.results.user_gender;
												userDataString += String.format("%03d", Math.round(userInfo.results.user_height));
												userDataString += String.format("%02d", iAge);
												// The nickname is cut to six characters before it is
												// both sent and stored in measurementData.
												if(userInfo.results.user_nickname.length() > 6) {
													userInfo.results.user_nickname = userInfo.results.user_nickname.substring(0, 6);
												}
												userDataString += userInfo.results.user_nickname;
												
												measurementData.setUser_seq(userInfo.results.user_seq);
												measurementData.setUser_height(userInfo.results.user_height);
												measurementData.setUser_hip(userBodyInfo.userBody.user_hip);
												measurementData.setUser_weight(userBodyInfo.userBody.user_weight);
												measurementData.setUser_waist(userBodyInfo.userBody.user_waist);
												measurementData.setUser_nickname(userInfo.results.user_nickname);
												measurementData.setUser_gender(userInfo.results.user_gender);
												measurementData.setUser_birthday(userInfo.results.user_birthday);
												measurementData.setUser_age(iAge);
												
												// The server answer can arrive after the state has
												// moved on; the packet is still built from the
												// captured profile.
												byte[] userDataPacket = getPacket(STATE_SEND_USERDATA, userDataString);
												lastSendPacket = Arrays.copyOf(userDataPacket, userDataPacket.length);
												// The screen may have closed while the server answered.
												if(mBluetoothLeService!=null) {
													mBluetoothLeService.sendDataPacket(lastSendPacket);
													mHandler.postDelayed(retrySendThread, RETRY_PERIOD);
												}
												
											} else {
												changeToRetryBtn(getResources().getString(R.string.measure_fail_to_get_user_info));
											}
										}
	
									}, new Response.ErrorListener() {
	
										@Override
										public void onErrorResponse(
												VolleyError error) {
											LogUtil.d(TAG, "onErrorResponse");
											changeToRetryBtn("");
										}
									}));
								} else {
									LogUtil.d(TAG, "empty response");
									changeToRetryBtn("");
								}
	
							}
						}, new Response.ErrorListener() {
	
							@Override
							public void onErrorResponse(
									VolleyError error) {
								LogUtil.d(TAG, "onErrorResponse");
								changeToRetryBtn("");
							}
						}));
	}
	
	/**
	 * The payload is text padded with '!'. After the padding is removed it is split on '&', so
	 * "23.5&41.0!!!!" gives 23.5 and 41.0.
	 */
	private void procDecodeTempHumidity(byte[] rData) {
		String dataStr = new String(rData);
		dataStr = dataStr.replace("!", "");
		String[] dataStrArr = dataStr.split("&");

		LogUtil.i("MeasurementActivity", " --> TEMP & HUMI / temp : " + dataStrArr[0] + " , humi : " + dataStrArr[1]);
		
		measurementData.setTemperature(Float.parseFloat(dataStrArr[0]));
		measurementData.setHumidity(Float.parseFloat(dataStrArr[1]));
	}

	/**
	 * Same padding and split rules, with three fields in this order: weight, BMI and fat.
	 */
	private void procDecodeData1(byte[] rData) {
		String dataStr = new String(rData);
		dataStr = dataStr.replace("!", "");
		String[] dataStrArr = dataStr.split("&");

		LogUtil.i("MeasurementActivity", " --> DATA 1 / WEIGHT : " + dataStrArr[0] + " , BMI : " + dataStrArr[1] + " , FAT : " + dataStrArr[2]);
		
		measurementData.setData01weight(Float.parseFloat(dataStrArr[0]));
		measurementData.setData01bmi(Float.parseFloat(dataStrArr[1]));
		measurementData.setData01fat(Float.parseFloat(dataStrArr[2]));
	}

	/**
	 * Same rules, with two fields: muscle and impedance.
	 */
	private void procDecodeData2(byte[] rData) {
		String dataStr = new String(rData);
		dataStr = dataStr.replace("!", "");
		String[] dataStrArr = dataStr.split("&");

		LogUtil.i("MeasurementActivity", " --> DATA 2 / MUS : " + dataStrArr[0] + " , IMPEDANCE : " + dataStrArr[1]);
		
		measurementData.setData02mus(Float.parseFloat(dataStrArr[0]));
		measurementData.setData02impedance(Float.parseFloat(dataStrArr[1]));
	}

	/**
	 * Closes the link, turns the button into a path back that returns result 111, and fills the
	 * result view. The button stays hidden until the measurement upload answers.
	 */
	private void procAllDone() {
		confirmButton.setText(R.string.view_trend_btn_title);	
		confirmButton.setBackgroundResource(R.drawable.btn_common_selector);
		if(mBluetoothLeService!=null) {
			mBluetoothLeService.disconnect();
			try {
				Thread.sleep(MeasurementActivity.CLOSE_DELAY_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			
			mBluetoothLeService.close();
		}
		confirmButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(111);
				finish();
			}
		 });
		// Stays set until the measurement upload is answered or fails, if it has not already.
		mIsWaitingConfirm = true;
		
		((TextView) findViewById(R.id.measurement_bmi)).setText(GeneralUtil.formatFloat(measurementData.getData01bmi()));
		((TextView) findViewById(R.id.measurement_weight)).setText(GeneralUtil.formatFloat(measurementData.getData01weight()));
		((TextView) findViewById(R.id.measurement_fat)).setText(GeneralUtil.formatFloat(measurementData.getData01fat()));
		((TextView) findViewById(R.id.measurement_muscle)).setText(GeneralUtil.formatFloat(measurementData.getData02mus()));
		
		// 결과화면으로 전환
		findViewById(R.id.measurement_result).setVisibility(View.VISIBLE);
		findViewById(R.id.measurement_progress).setVisibility(View.GONE);
		// An upload that failed in the half second before keeps its retry button; mIsWaitingConfirm
		// stays set so that the end of the link does not swap it for the exit button.
		if(mIsUploadFailed) {
			changeToRetryBtn(getResources().getString(R.string.measure_fail_to_reigister_to_server));
		}
	}

	private void procRequestToServer() {
		// The measurement time is sent as UTC in the form yyyyMMddHHmmss.
		SimpleTimeZone stz = new SimpleTimeZone(0, "GMT");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		formatter.setTimeZone(stz);
		Date currentTime = new Date();	
		String dTime = formatter.format(currentTime);

		// Same fallback to user 1 as procSendUserData.
		long user_seq = WelletApplication.getApplication().getSharedPreferencesHelper().getLong("USER_SEQ", 1);

		StringBuffer uriBuf = new StringBuffer(ServerConfig.API_REGIST_MEASUREMENT);
		uriBuf.append("use=" + user_seq);
		uriBuf.append("&dev=" + measurementData.getSerialCode());
		uriBuf.append("&wei=" + measurementData.getData01weight());
		uriBuf.append("&bmi=" + measurementData.getData01bmi());
		uriBuf.append("&fat=" + measurementData.getData01fat());
		// The fat value fills both the fat and the fap parameters, and ffm is always sent as
		// 0.000.
		uriBuf.append("&fap=" + measurementData.getData01fat());
		uriBuf.append("&ffm=0.000");
		uriBuf.append("&mus=" + measurementData.getData02mus());
		uriBuf.append("&imp=" + measurementData.getData02impedance());
		uriBuf.append("&mea=" + dTime);

		LogUtil.d(TAG, uriBuf.toString());

		SimpleJSONRequest<CommonEntity> request = 
				new SimpleJSONRequest<CommonEntity>(Request.Method.GET,
						uriBuf.toString(), CommonEntity.class, null, responseBLEMeasurement, errorBLEMeasurement);
		// Cleared just before the request is queued, so only a failure of this upload can set it.
		mIsUploadFailed = false;
		
		// Ten second timeout, one retry and a backoff multiplier of 1.0; only after both attempts
		// fail does errorBLEMeasurement run.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

		WelletApplication.getApplication().getRequestQueue().add(request);
	}	

	/**
	 * Its own listeners: a failure only says so in the status message, and the reply leaves the
	 * confirm button and mIsWaitingConfirm to the measurement upload.
	 */
	private void procHumRequestToServer() {
		// Uses the stored device code directly, which is the same value authorization put into
		// measurementData.
		String serialKeyMobile = WelletApplication.getApplication().getSharedPreferencesHelper().getString("USER_DEVICE_CODE", "");

		StringBuffer uriBuf = new StringBuffer(ServerConfig.API_REGIST_HUM_TEMP);
		uriBuf.append("dev=" + serialKeyMobile);
		uriBuf.append("&temp=" + measurementData.getTemperature());
		uriBuf.append("&hum=" + measurementData.getHumidity());

		SimpleJSONRequest<CommonEntity> request = 
				new SimpleJSONRequest<CommonEntity>(Request.Method.GET,
						uriBuf.toString(), CommonEntity.class, null, responseBLEOthers, errorBLEOthers);
		
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

		WelletApplication.getApplication().getRequestQueue().add(request);
	}

	/**
	 * A failed environment upload only changes the status text; the buttons stay as they are.
	 */
	private Response.ErrorListener errorBLEOthers = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			writeLogMessage(getResources().getString(R.string.check_network_connection_status));
		}
	};

	/**
	 * A non-200 answer is reported the same way as a network error.
	 */
	private Response.Listener<CommonEntity> responseBLEOthers = new Response.Listener<CommonEntity>() {
		@Override
		public void onResponse(CommonEntity result) {
			if(!result.result_code.equals("200")) {
				writeLogMessage(getResources().getString(R.string.check_network_connection_status));
			}
		}
	};

	/**
	 * A transport failure is handled like a refusal by the server: the retry button restarts the
	 * whole measurement.
	 */
	private Response.ErrorListener errorBLEMeasurement = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtil.d(TAG, " - \uce21\uc815\ub370\uc774\ud130 \ub4f1\ub85d \uc2e4\ud328 : " + error.toString());
			// Not stored, as when the server refuses it: the retry button shows.
			mIsWaitingConfirm = false;
			mIsUploadFailed = true;
			changeToRetryBtn(getResources().getString(R.string.measure_fail_to_reigister_to_server));
		}
	};

	private Response.Listener<CommonEntity> responseBLEMeasurement = new Response.Listener<CommonEntity>() {
		@Override
		public void onResponse(CommonEntity result) {           
			// The confirm button, hidden by disableConfirmBtn, becomes visible again only on the
			// upload's answer, here or in errorBLEMeasurement. Clearing mIsWaitingConfirm lets later
			// disconnects show the exit button.
			if(result.result_code.equals("200")) {
				writeLogMessage(MeasurementActivity.this.getResources().getString(R.string.measure_complete_weight_measure));
				LogUtil.d(TAG, " - \uce21\uc815\ub370\uc774\ud130 \ub4f1\ub85d \uc131\uacf5 : " + result.result_code);
				mIsWaitingConfirm = false;
				
				confirmButton.setEnabled(true);		
				confirmButton.setVisibility(View.VISIBLE);
			} else {
				LogUtil.d(TAG, " - \uce21\uc815\ub370\uc774\ud130 \ub4f1\ub85d \uc2e4\ud328 : " + result.result_code);
				writeLogMessage(MeasurementActivity.this.getResources().getString(R.string.measure_fail_to_reigister_to_server));
				
				mIsWaitingConfirm = false;
				mIsUploadFailed = true;
				changeToRetryBtn(MeasurementActivity.this.getResources().getString(R.string.measure_fail_to_reigister_to_server));
			}
		}
	};

	/**
	 * Pause between disconnect and close wherever the link is torn down.
	 */
	public static final int CLOSE_DELAY_MS = 600;

	// type 에 따라 packet을 생성한다.
	public byte[] getPacket(int msgType, String sendData) {
		// Maps a request state to its message type text, which is parsed as hex, and frames the
		// data. Any other state is logged and returns null.
		byte[] dataPacket = null;

		// 선택한 type별 packet 생성 수행
		switch(msgType) {
		case STATE_AUTHORIZING:
			// The authorization payload is the device code followed by a "0".
			dataPacket = getDataPacket("00", sendData + "0");
			break;

		case STATE_SEND_USERDATA:
			dataPacket = getDataPacket("02", sendData);
			break;
			
		case STATE_CHECK_MEASUREMENT:
			dataPacket = getDataPacket("04", sendData);
			break;

		case STATE_REQUEST_DATA_1:
			dataPacket = getDataPacket("07", sendData);
			break;

		case STATE_REQUEST_DATA_2:
			// "a" parses to 0x0a and "d" to 0x0d, both as one hex digit.
			dataPacket = getDataPacket("a", sendData);
			break;

		case STATE_ALL_DONE:
			dataPacket = getDataPacket("d", sendData);
			break;

		default :
			LogUtil.e(TAG, "Invalid Message Type");
		break;
		}

		return dataPacket;
	}

	// 넘어온 배열에 따라 packet 생성
	private byte[] getDataPacket(String msgType, String sendData) {
		// Framing works on these bytes, so the payload length in bytes decides the frame count.
		byte[] dataBytes = sendData.getBytes();
		String strSTX = "dd";

		// 로그출력
		Log.i(TAG, " <- Send / msg type : " + msgType + " , send data : " +
				sendData);

		// For example, 20 data bytes give 2 frames and 10 bytes of padding, making 30 padded bytes
		// and 40 output bytes. Exactly 15 bytes give one frame and no padding, and an empty
		// payload gives an empty array.
		int msgTotal = (int) Math.ceil(1.0d * dataBytes.length/15.0d);
		int remainingSize = 15 - (dataBytes.length % 15);

		// Pad the payload with '!' up to a multiple of 15 bytes
		if(dataBytes.length % 15 > 0) {
			// The padded buffer is a whole number of 15-byte slices, so the copy below never reads
			// past its end.
			byte[] tempBytes = new byte[msgTotal * 15];
			System.arraycopy(dataBytes, 0, tempBytes, 0, dataBytes.length);
			for (int i = 0; i < remainingSize; i++) {
				tempBytes[dataBytes.length + i] = "!".getBytes()[0];
			}

			dataBytes = tempBytes;
		}

		// Frame layout, 20 bytes: byte 0 is the start byte 0xdd, 1 the message type, 2 the frame
		// count, 3 the zero-based frame index, 4 to 18 a 15-byte payload slice, and 19 the
		// checksum. The same array is refilled on each pass and copied into the array returned,
		// which holds all msgTotal frames one after the other.
		byte byteForThisPacket[] = new byte[20];
		byte packets[] = new byte[msgTotal * 20];
		int messageId = 0;

		while (messageId < msgTotal) {
			// "dd" parses to 221, which the cast turns into the byte 0xdd.
			byteForThisPacket[0] = (byte)Integer.parseInt(strSTX, 16);
			byteForThisPacket[1] = (byte)Integer.parseInt(msgType, 16);
			byteForThisPacket[2] = (byte)msgTotal;
			byteForThisPacket[3] = (byte)messageId;

			// Frame k carries bytes 15k to 15k+14 of the padded payload.
			System.arraycopy(dataBytes, messageId * 15, byteForThisPacket, 4, 15);
			byteForThisPacket[19] = calcCheckSum(byteForThisPacket);
			System.arraycopy(byteForThisPacket, 0, packets, messageId * 20, 20);

			StringBuffer strBuf = new StringBuffer();
			for(int i = 0; i < byteForThisPacket.length; i++){
				// Adding 0x100 before the hex conversion and dropping the first digit gives two
				// digits for each byte, so 0x0a logs as "0a".
				strBuf.append(Integer.toString((byteForThisPacket[i] & 0xff) + 0x100, 16).substring(1) + ",");
			}

			Log.i(TAG, " - SendDataPacket / Send Packet - Packet 3 : " + strBuf);

			messageId++;
		}

		return packets;
	}

	// 채크썸 계산
	private byte calcCheckSum(byte[] packetByte) {
		// Adds bytes 1 to 18, leaving out the start byte and the checksum slot itself. Byte
		// arithmetic wraps modulo 256, so a total of 300 gives 44.
		byte sum = 0;

		for(int i = 1; i < packetByte.length -1; i++) 
			sum += packetByte[i];

		return sum;
	}	
}
