// Stand-in for the "Wellet Smart Balance", the body-composition scale the app measures with over
// Bluetooth LE. It is a device, not served: it plays the scale's side through Robolectric's
// Bluetooth shadows. While switched on it answers the phone's discovery under its name (an
// ACTION_FOUND broadcast), accepts the GATT connection, offers its serial service (one
// characteristic: the phone writes frames, the scale notifies its answers) and answers every frame
// the app writes, from the serial code and measured values the run gives it.
//
// Frames are 20 bytes: 0xdd, type, frame count, frame index, 15 payload bytes padded with '!',
// checksum (sum of bytes 1 to 18). A payload longer than 15 bytes (a nickname in UTF-8) comes in
// several frames, index 0 up; it answers the message once its last frame is in. What it answers:
//   0x00 authorize, serial + "0"  -> 0x01 ack: result (1 ok, 0 refused), serial, order, version
//   0x02 user data                -> 0x03 ack (refused before authorization or when malformed)
//   0x04 check measurement        -> 0x05 not ready yet, or 0x06 "temperature&humidity"
//   0x07 request data 1           -> 0x08 "weight&bmi&fat", 0x09 when nothing was measured
//   0x0a request data 2           -> 0x0b "muscle&impedance", 0x0c when nothing was measured
//   0x0d all done                 -> no answer; the session ends, the link stays up
// A serial that differs from the scale's own is refused at authorization.
//
// The phone's side is the run's to set up: the BLE feature (ShadowPackageManager), the location
// permission, Bluetooth on, and the app's bound service (-Drobolectric.bindRealServices=true, or
// ShadowApplication.setComponentNameAndServiceForBindService). Everything here is posted on the
// main looper: a run idles it and advances its clock (the app scans for 10 s).
package com.calbetro.stub.scale;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class SmartBalance {

  public static final String NAME = "Wellet Smart Balance";
  public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
  public static final UUID DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
  public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /** How often it shows up while the phone discovers, how long a connection and an answer take. */
  public static final long ADVERTISE_MS = 1000;
  public static final long CONNECT_MS = 300;
  public static final long ANSWER_MS = 50;

  private static final int SERIAL_LENGTH = 11;
  private static final int PAYLOAD = 15;
  // After the serial in an ack: the user's slot on the scale, then the firmware version.
  private static final String ORDER_AND_VERSION = "110";
  // Gender, height in three digits, age in two, nickname of at most six characters.
  private static final String USER_DATA = "[mfMF][0-9]{5}.{0,6}";

  private final String address;
  private final String serial;
  private float weight, bmi, fat, muscle, impedance;
  private float temperature, humidity;
  private int notReadyChecks;
  private int lostType = -1, lostFrames;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Link> links = new ArrayList<>();
  private final List<String> heard = new ArrayList<>();
  private String userData;
  private Context context;
  private BluetoothDevice device;

  /** A scale at the Bluetooth address (e.g. "00:11:22:AA:BB:01") with its 11-character serial. */
  public SmartBalance(String address, String serial) {
    if (serial == null || serial.length() != SERIAL_LENGTH) {
      throw new IllegalArgumentException("a scale's serial has " + SERIAL_LENGTH + " characters");
    }
    this.address = address;
    this.serial = serial;
  }

  /** What it measures of the person on it: kg, kg/m2, %, kg, ohm. */
  public SmartBalance body(float weight, float bmi, float fat, float muscle, float impedance) {
    this.weight = weight;
    this.bmi = bmi;
    this.fat = fat;
    this.muscle = muscle;
    this.impedance = impedance;
    return this;
  }

  /** The room it stands in: degrees Celsius, % relative humidity. */
  public SmartBalance room(float temperature, float humidity) {
    this.temperature = temperature;
    this.humidity = humidity;
    return this;
  }

  /** The first n measurement checks of a session are answered "not ready yet". */
  public SmartBalance notReadyFor(int checks) {
    this.notReadyChecks = checks;
    return this;
  }

  /** The next n frames of this type are lost on the air: it never hears them. */
  public SmartBalance loses(int type, int frames) {
    this.lostType = type;
    this.lostFrames = frames;
    return this;
  }

  /** Powers it on: from now on the phone's discovery finds it and it accepts connections. */
  public void switchOn(Context context) {
    this.context = context.getApplicationContext();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      throw new IllegalStateException("the phone has no Bluetooth adapter");
    }
    device = adapter.getRemoteDevice(address);
    ShadowBluetoothDevice shadow = shadowOf(device);
    shadow.setName(NAME);
    shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadow.setGattConnectionInterceptor(this::accept);
    handler.removeCallbacks(advertise);
    handler.post(advertise);
  }

  /** Powers it off: it no longer shows up, and an open link drops. */
  public void switchOff() {
    handler.removeCallbacks(advertise);
    if (device != null) {
      shadowOf(device).setGattConnectionInterceptor(null);
    }
    for (Link link : new ArrayList<>(links)) {
      link.drop();
    }
    links.clear();
  }

  public String address() {
    return address;
  }

  /** Whether a phone holds a link to it. */
  public boolean isConnected() {
    for (Link link : links) {
      if (link.open()) {
        return true;
      }
    }
    return false;
  }

  /** Every well-formed message it heard, as "type:payload" (type in hex, padding removed). */
  public List<String> heard() {
    return new ArrayList<>(heard);
  }

  /** The last user data it accepted (gender, height, age, nickname), or null. */
  public String userData() {
    return userData;
  }

  private final Runnable advertise = new Runnable() {
    @Override
    public void run() {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null && adapter.isDiscovering()) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
        context.sendBroadcast(found);
      }
      handler.postDelayed(this, ADVERTISE_MS);
    }
  };

  // The phone's connectGatt reached it: it stands between the phone's stack and the app's callback.
  private void accept(BluetoothGatt gatt) {
    for (Link link : new ArrayList<>(links)) {
      if (link.shadow.isClosed()) {
        links.remove(link);
      }
    }
    final Link link = new Link(gatt);
    links.add(link);
    handler.postDelayed(() -> {
      if (!link.shadow.isClosed() && links.contains(link)) {
        link.shadow.notifyConnection(address);
      }
    }, CONNECT_MS);
  }

  private void hear(Link link, byte[] frame) {
    if (frame.length != 20 || (frame[0] & 0xff) != 0xdd || frame[19] != checksum(frame)) {
      return; // a garbled frame goes unanswered
    }
    int type = frame[1] & 0xff;
    if (type == lostType && lostFrames > 0) {
      lostFrames--;
      return;
    }
    int index = frame[3] & 0xff;
    if (index == 0) {
      link.message.reset();
    } else if (index * PAYLOAD != link.message.size()) {
      link.message.reset();
      return; // a frame out of turn: the message is incomplete and goes unanswered
    }
    link.message.write(frame, 4, PAYLOAD);
    if (index + 1 < (frame[2] & 0xff)) {
      return;
    }
    String payload = new String(link.message.toByteArray(), StandardCharsets.UTF_8).replace("!", "");
    link.message.reset();
    heard.add(String.format("%02x:%s", type, payload));
    switch (type) {
      case 0x00:
        link.authorized = payload.startsWith(serial);
        link.answer(0x01, ack(link.authorized));
        break;
      case 0x02:
        link.userKnown = link.authorized && payload.matches(USER_DATA);
        if (link.userKnown) {
          userData = payload;
        }
        link.answer(0x03, ack(link.userKnown));
        break;
      case 0x04:
        if (!link.userKnown || link.checks++ < notReadyChecks) {
          link.answer(0x05, ack(false));
        } else {
          link.measured = true;
          link.answer(0x06, text(decimal(temperature) + "&" + decimal(humidity)));
        }
        break;
      case 0x07:
        link.answer(link.measured ? 0x08 : 0x09, text(link.measured
            ? decimal(weight) + "&" + decimal(bmi) + "&" + decimal(fat) : ""));
        break;
      case 0x0a:
        link.answer(link.measured ? 0x0b : 0x0c, text(link.measured
            ? decimal(muscle) + "&" + decimal(impedance) : ""));
        break;
      case 0x0d:
        link.authorized = link.userKnown = link.measured = false;
        link.checks = 0;
        break;
      default:
        break;
    }
  }

  private byte[] ack(boolean ok) {
    byte[] ack = text("?" + serial + ORDER_AND_VERSION);
    ack[0] = (byte) (ok ? 0x01 : 0x00);
    return ack;
  }

  private static byte[] text(String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }

  private static String decimal(float value) {
    return String.format(Locale.US, "%.1f", value);
  }

  /** The frames carrying a payload, 15 bytes each, the last padded with '!'. */
  static List<byte[]> frames(int type, byte[] payload) {
    int count = Math.max(1, (payload.length + PAYLOAD - 1) / PAYLOAD);
    List<byte[]> frames = new ArrayList<>();
    for (int index = 0; index < count; index++) {
      byte[] frame = new byte[20];
      frame[0] = (byte) 0xdd;
      frame[1] = (byte) type;
      frame[2] = (byte) count;
      frame[3] = (byte) index;
      for (int i = 0; i < PAYLOAD; i++) {
        int at = index * PAYLOAD + i;
        frame[4 + i] = at < payload.length ? payload[at] : (byte) '!';
      }
      frame[19] = checksum(frame);
      frames.add(frame);
    }
    return frames;
  }

  static byte checksum(byte[] frame) {
    byte sum = 0;
    for (int i = 1; i < frame.length - 1; i++) {
      sum += frame[i];
    }
    return sum;
  }

  /**
   * One GATT link: the scale's side of it (its service, its session) and the air between the
   * phone's stack and the app's callback, which gets every event the stack reports.
   */
  private final class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    final ShadowBluetoothGatt shadow;
    final BluetoothGattCallback app;
    final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
        BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    boolean notifying, authorized, userKnown, measured;
    int checks;
    final ByteArrayOutputStream message = new ByteArrayOutputStream();

    Link(BluetoothGatt gatt) {
      this.gatt = gatt;
      this.shadow = shadowOf(gatt);
      this.app = shadow.getGattCallback();
      data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
          BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
      BluetoothGattService service =
          new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      service.addCharacteristic(data);
      shadow.setGattCallback(this);
      shadow.addDiscoverableService(service);
      shadow.allowCharacteristicNotification(data);
    }

    boolean open() {
      return shadow.isConnected() && !shadow.isClosed();
    }

    void answer(int type, byte[] payload) {
      long delay = ANSWER_MS;
      for (final byte[] frame : frames(type, payload)) {
        handler.postDelayed(() -> notifyPhone(frame), delay);
        delay += ANSWER_MS;
      }
    }

    // A notification reaches the app only over an open link whose notifications it enabled.
    void notifyPhone(byte[] frame) {
      if (!open() || !notifying) {
        return;
      }
      data.setValue(frame);
      app.onCharacteristicChanged(gatt, data, frame);
    }

    void drop() {
      if (open()) {
        shadow.notifyDisconnection(address);
      }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        notifying = false;
      }
      app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
      app.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
      app.onReadRemoteRssi(g, rssi, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
        notifying = Arrays.equals(descriptor.getValue(),
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      }
      app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      byte[] value = c.getValue();
      // The scale has the frame before the phone hears it was written.
      if (value != null && DATA.equals(c.getUuid())) {
        hear(this, value.clone());
      }
      app.onCharacteristicWrite(g, c, status);
    }
  }
}
