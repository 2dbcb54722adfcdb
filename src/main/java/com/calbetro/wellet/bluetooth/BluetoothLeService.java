package com.calbetro.wellet.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.calbetro.wellet.utils.LogUtil;

import java.util.Arrays;
import java.util.UUID;

/**
 * Holds the GATT link to the Wellet Smart Balance for MeasurementActivity, which binds to it.
 * The scale talks through one characteristic of its serial service: the app writes 20-byte
 * frames to it, a longer message frame by frame, and the scale answers by notification on the
 * same characteristic. Every link event and every frame received goes out as a broadcast
 * (ACTION_*), a frame split into its type byte and its 15-byte payload.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	public final static String ACTION_GATT_CONNECTED = "com.im-healthcare.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.im-healthcare.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.im-healthcare.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.im-healthcare.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_TYPE = "com.im-healthcare.bluetooth.le.EXTRA_TYPE";
	public final static String EXTRA_DATA_BYTE = "com.im-healthcare.bluetooth.le.EXTRA_DATA_BYTE";
	public final static String EXTRA_DATA_STRING = "com.im-healthcare.bluetooth.le.EXTRA_DATA_STRING";

	// The scale's serial service and its one data characteristic (write, and notify).
	public final static UUID UUID_SCALE_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_SCALE_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Frame: start byte 0xdd, type, frame count, frame index, 15 payload bytes, checksum.
	private final static int FRAME_SIZE = 20;
	private final static int PAYLOAD_OFFSET = 4;
	private final static int PAYLOAD_SIZE = 15;
	private final static byte STX = (byte) 0xdd;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	// The frames of the message being written that follow the one under way.
	private byte[] mPendingFrames;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogUtil.i(TAG, "Connected to GATT server.");
				broadcastUpdate(ACTION_GATT_CONNECTED);
				LogUtil.i(TAG, "Starting service discovery: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtil.i(TAG, "Disconnected from GATT server, status " + status);
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				LogUtil.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			// Services count as discovered once the scale's notifications are on, so the first
			// frame the app writes can already be answered.
			if (!enableNotification(gatt)) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (UUID_CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
				LogUtil.i(TAG, "Notification enabled, status " + status);
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] next = mPendingFrames;
			if (next != null && UUID_SCALE_DATA.equals(characteristic.getUuid())) {
				mPendingFrames = null;
				sendDataPacket(next);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (UUID_SCALE_DATA.equals(characteristic.getUuid())) {
				broadcastFrame(characteristic.getValue());
			}
		}
	};

	/** Returns true when the descriptor write is under way; its callback then broadcasts. */
	private boolean enableNotification(BluetoothGatt gatt) {
		BluetoothGattCharacteristic characteristic = getScaleCharacteristic(gatt);
		if (characteristic == null) {
			LogUtil.w(TAG, "Scale characteristic not found");
			return false;
		}
		gatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor == null) {
			return false;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		return gatt.writeDescriptor(descriptor);
	}

	private BluetoothGattCharacteristic getScaleCharacteristic(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(UUID_SCALE_SERVICE);
		return service == null ? null : service.getCharacteristic(UUID_SCALE_DATA);
	}

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastFrame(byte[] frame) {
		if (frame == null || frame.length != FRAME_SIZE || frame[0] != STX
				|| frame[FRAME_SIZE - 1] != checkSum(frame)) {
			LogUtil.w(TAG, "Dropped frame :" + LogUtil.getPackgetLogString(frame));
			return;
		}
		byte[] payload = Arrays.copyOfRange(frame, PAYLOAD_OFFSET, PAYLOAD_OFFSET + PAYLOAD_SIZE);

		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_TYPE, frame[1]);
		intent.putExtra(EXTRA_DATA_BYTE, payload);
		intent.putExtra(EXTRA_DATA_STRING, new String(payload));
		LogUtil.i(TAG, " -> Received / type : " + frame[1] + " , data : " + new String(payload));
		sendBroadcast(intent);
	}

	// Sum of bytes 1 to 18, modulo 256.
	private static byte checkSum(byte[] frame) {
		byte sum = 0;
		for (int i = 1; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		return sum;
	}

	/** Returns false when the phone has no Bluetooth adapter. */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogUtil.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtil.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Opens a GATT link to the device; the result comes as ACTION_GATT_CONNECTED or
	 * ACTION_GATT_DISCONNECTED. An earlier link is closed first, silently.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			LogUtil.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		close();
		LogUtil.d(TAG, "Trying to create a new connection to " + address);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		}
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt == null) {
			LogUtil.w(TAG, "No GATT link to disconnect");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * Writes the frames (20 bytes each) to the scale's data characteristic: the first now, each
	 * next one once the one before is written, as the link takes one write at a time.
	 */
	public void sendDataPacket(byte[] packet) {
		if (mBluetoothGatt == null || packet == null) {
			LogUtil.w(TAG, "No connection, frame not sent");
			return;
		}
		BluetoothGattCharacteristic characteristic = getScaleCharacteristic(mBluetoothGatt);
		if (characteristic == null) {
			LogUtil.w(TAG, "Scale characteristic not found, frame not sent");
			return;
		}
		mPendingFrames = packet.length > FRAME_SIZE ? Arrays.copyOfRange(packet, FRAME_SIZE, packet.length) : null;
		characteristic.setValue(packet.length > FRAME_SIZE ? Arrays.copyOf(packet, FRAME_SIZE) : packet);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		boolean started = mBluetoothGatt.writeCharacteristic(characteristic);
		LogUtil.d(TAG, "sendDataPacket " + started + " :" + LogUtil.getPackgetLogString(packet));
	}
}
