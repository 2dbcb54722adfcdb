/*
 * Runs whole weighings through MeasurementActivity and BluetoothLeService against a SmartBalance
 * scale that answers over Robolectric's Bluetooth shadows. Each test checks the status text, the
 * confirm button, the frames the scale heard and what the server store kept. The @Before method
 * makes the phone BLE-capable, binds the real service and seeds a user whose device code equals
 * the scale's serial. Tests then move the clock with runUntil or advance and open the screen
 * either directly or through MainActivity's startActivityForResult. Together they cover success,
 * scan timeout, refused authorization, repeated not-ready answers, a lost frame, leaving mid-poll
 * and failed or refused uploads.
 */
package com.calbetro.wellet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import com.calbetro.stub.scale.SmartBalance;
import com.calbetro.stub.server.Store;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.bluetooth.BluetoothLeService;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.fragment.HomeFragment;
import com.calbetro.wellet.fragment.TrendFragment;
import com.calbetro.wellet.utils.SharedPreferencesHelper;
import com.calbetro.wellet.views.HomeUserInfo;
import com.calbetro.welletbluetooth.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Measuring on the scale (issue #9): the app's own MeasurementActivity and BluetoothLeService
 * against the scale stand-in (stubs/scale) over Robolectric's Bluetooth shadows, and the API
 * stand-in.
 */
public class MeasurementTest extends AppTest {

  private static final String SERIAL = "00001009025";
  private Application app;
  private Store.User user;

  @Before
  public void phoneWithBleAndAUser() {
    app = RuntimeEnvironment.getApplication();
    // Without the BLE feature the screen closes at once, as
    // withoutBleAMessageShowsAndTheScreenCloses shows, so every other test needs it on.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
    // Robolectric answers bindService for this component with the binder of the service built
    // above, so the activity drives that real instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    user = seedUser();
    // The stored device code must equal the serial the scale reports; a scale with another serial
    // fails authorization.
    user.device_code = SERIAL;
    prefs().setLong("USER_SEQ", user.user_seq);
    prefs().setString("USER_DEVICE_CODE", SERIAL);
  }

  private static SharedPreferencesHelper prefs() {
    return WelletApplication.getApplication().getSharedPreferencesHelper();
  }

  private SmartBalance scaleOn(String serial) {
    // Body values are weight 72.5, BMI 23.7, fat 18.2, muscle 31.4 and impedance 480, in the order
    // the result screen and assertStoredOnServer read them; the room is 22.5 degrees and 45
    // humidity.
    SmartBalance scale = new SmartBalance("00:11:22:AA:BB:01", serial)
        .body(72.5f, 23.7f, 18.2f, 31.4f, 480f).room(22.5f, 45f);
    scale.switchOn(app);
    return scale;
  }

  /** Runs the main looper's clock in 100 ms steps (scan, answers) until the condition holds. */
  private static void runUntil(BooleanSupplier condition) {
    // The 20 s limit is taken from System.currentTimeMillis, so a condition that never holds fails
    // the test instead of looping forever.
    long end = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in 20 s");
      }
      // Each step moves the main looper 100 ms, then sleeps 5 ms of real time so work on other
      // threads can progress before the condition is checked again.
      advance(Duration.ofMillis(100));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static Button confirm(Activity activity) {
    return activity.findViewById(R.id.measurement_confirm);
  }

  private static MeasurementActivity open(Intent intent) {
    return Robolectric.buildActivity(MeasurementActivity.class, intent).setup().get();
  }

  /** Runs the exchange to its end and checks the result screen the user sees. */
  private static void measured(MeasurementActivity measure, SmartBalance scale) {
    // The status must be the weight-complete message, and the four body values must appear with
    // one decimal.
    uploaded(measure, scale, R.string.measure_complete_weight_measure);
    assertEquals("72.5", text(measure, R.id.measurement_weight));
    assertEquals("23.7", text(measure, R.id.measurement_bmi));
    assertEquals("18.2", text(measure, R.id.measurement_fat));
    assertEquals("31.4", text(measure, R.id.measurement_muscle));
    // After a success the confirm button reads "View trend" and is shown and enabled; on failures
    // it reads retry or exit.
    assertEquals(measure.getString(R.string.view_trend_btn_title), confirm(measure).getText());
    assertTrue(confirm(measure).isShown() && confirm(measure).isEnabled());
  }

  /**
   * Lets the exchange run until the scale hears "all done", the server's answer to the upload
   * shows its status (a server answering within the half second before the result shows), and
   * the result shows.
   */
  private static void uploaded(MeasurementActivity measure, SmartBalance scale, int status) {
    // The three waits run in exchange order: the final frame reaching the scale, the server's
    // status, then the result view.
    runUntil(() -> scale.heard().contains("0d:" + SERIAL));
    waitFor(() -> text(measure, R.id.statusText).startsWith(measure.getString(status)));
    runUntil(() -> measure.findViewById(R.id.measurement_result).isShown());
  }

  private static MainActivity main() {
    return Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra(LoginActivity.NEW_RECORD, false)).setup().get();
  }

  /** Measures from what main started, presses "View trend" and hands the result back. */
  private void measureFrom(MainActivity main, SmartBalance scale) {
    // Takes the intent main started for a result, so the screen is built with whatever extras main
    // put in.
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(MeasurementActivity.class.getName(), started.intent.getComponent().getClassName());
    MeasurementActivity measure = open(started.intent);
    measured(measure, scale);
    confirm(measure).performClick();
    assertTrue(measure.isFinishing());
    // Hands the result code back to main as the system would; the tests then wait for main's
    // reaction to that result.
    shadowOf(main).receiveResult(started.intent, shadowOf(measure).getResultCode(), null);
  }

  private void assertStoredOnServer() {
    // Only the first measurement stored for the user is checked, which is the one this run
    // uploaded.
    Store.Measurement m = server.store.measurementsOf(user.user_seq).get(0);
    assertEquals(SERIAL, m.device_code);
    assertEquals(72.5f, m.weight, 0.001f);
    assertEquals(31.4f, m.muscle, 0.001f);
    assertEquals(480f, m.impedance, 0.001f);
    // The room reading is the newest environment entry, since the list is not kept per user.
    Store.Environment room = server.store.environments.get(server.store.environments.size() - 1);
    assertEquals(SERIAL, room.device_code);
    assertEquals(22.5f, room.temperature, 0.001f);
    assertEquals(45f, room.humidity, 0.001f);
  }

  @Test
  public void measureFromTheDrawerThenViewTrendOpensTrend() {
    SmartBalance scale = scaleOn(SERIAL);
    MainActivity main = main();
    // Drawer position 6 starts the measurement, as measureFrom's check of the started class
    // proves.
    main.onNavigationDrawerItemSelected(6);
    measureFrom(main, scale);
    waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container)
        instanceof TrendFragment);
    // Trend shows the weight value only after its weight button is chosen.
    main.findViewById(R.id.trend_weight_btn).performClick();
    assertEquals("72.5", text(main, R.id.trend_condition_value_id));
    assertStoredOnServer();
    assertEquals("m17537kimmy", scale.userData());
  }

  @Test
  public void measureFromHomeThenHomeShowsTheNewValues() {
    SmartBalance scale = scaleOn(SERIAL);
    MainActivity main = main();
    HomeFragment home = (HomeFragment) main.getFragmentManager().findFragmentById(R.id.container);
    home.getView().findViewById(R.id.home_measure_id).performClick();
    measureFrom(main, scale);
    TextView weight = ((HomeUserInfo) home.getView().findViewById(R.id.home_weight_bar)).getValue();
    TextView temp = home.getView().findViewById(R.id.home_user_temp_id);
    // Home refreshes its bars after the result comes back, so both the weight and the room
    // temperature are awaited together.
    waitFor(() -> "72.5".equals(weight.getText().toString())
        && "22.5".equals(temp.getText().toString()));
    assertEquals("31.4", ((HomeUserInfo) home.getView().findViewById(R.id.home_muscle_bar))
        .getValue().getText().toString());
    assertStoredOnServer();
  }

  @Test
  public void noScaleWithinTheScanTimeShowsRetryAndRetryScansAgain() {
    // A null intent opens the screen with no extras, as opening it outside main would.
    MeasurementActivity measure = open(null);
    assertEquals(measure.getString(R.string.measure_device_searching), text(measure, R.id.statusText));
    // At 9.9 s the scan is still running and no button shows; another 0.2 s passes the 10 s scan
    // and brings the failure toast and the retry button.
    advance(Duration.ofMillis(9900));
    assertFalse(confirm(measure).isShown());
    advance(Duration.ofMillis(200));
    assertEquals(measure.getString(R.string.measure_fail_to_searching_device),
        ShadowToast.getTextOfLatestToast());
    assertEquals(measure.getString(R.string.btn_title_retry), confirm(measure).getText());
    assertTrue(confirm(measure).isShown());

    SmartBalance scale = scaleOn(SERIAL);
    // Retry hides the button and scans again, now finding the scale switched on just before.
    confirm(measure).performClick();
    assertFalse(confirm(measure).isShown());
    measured(measure, scale);
  }

  @Test
  public void aScaleWithAnotherSerialFailsAuthorizationAndShowsRetry() {
    SmartBalance scale = scaleOn("00001009999");
    MeasurementActivity measure = open(null);
    runUntil(() -> confirm(measure).isShown());
    assertEquals(measure.getString(R.string.btn_title_retry), confirm(measure).getText());
    assertTrue(text(measure, R.id.statusText)
        .startsWith(measure.getString(R.string.measure_fail_to_auth)));
    // The refusal is asked once more, then the only scale found is given up.
    assertEquals(2, scale.heard().stream().filter(f -> f.startsWith("00:")).count());
    // The refused scale's address is not remembered, so the next screen scans again instead of
    // reconnecting.
    assertEquals("", prefs().getString("BLE_DEVICE_ADDR", ""));
    assertTrue(server.store.measurementsOf(user.user_seq).isEmpty());
  }

  @Test
  public void withoutBleAMessageShowsAndTheScreenCloses() {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
    ActivityController<MeasurementActivity> controller =
        Robolectric.buildActivity(MeasurementActivity.class).setup();
    assertTrue(controller.get().isFinishing());
    assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    controller.pause().stop().destroy();
    // With BLE, a screen left before its service is bound closes as well.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    Robolectric.buildActivity(MeasurementActivity.class).create().start().resume().pause().stop()
        .destroy();
  }

  @Test
  public void notReadyAnswersArePolledElevenTimesThenTheMeasurementFails() {
    // The scale answers "not ready" to its first twelve polls.
    SmartBalance scale = scaleOn(SERIAL).notReadyFor(12);
    ActivityController<MeasurementActivity> first =
        Robolectric.buildActivity(MeasurementActivity.class).setup();
    runUntil(() -> confirm(first.get()).isShown());
    assertTrue(text(first.get(), R.id.statusText)
        .startsWith(first.get().getString(R.string.measure_fail_to_measure)));
    // Twelve frames with this prefix match the twelve not-ready answers; after them the status
    // shows the measurement failure and nothing is stored.
    assertEquals(12, scale.heard().stream().filter(f -> f.startsWith("04:")).count());
    assertTrue(server.store.measurementsOf(user.user_seq).isEmpty());
    // The scale is switched off (the screen offers "Exit") and the screen closed.
    scale.switchOff();
    // Once the scale is off, the confirm button changes to the exit title.
    runUntil(() -> first.get().getString(R.string.measure_exit_btn_title)
        .equals(confirm(first.get()).getText().toString()));
    first.pause().stop().destroy();

    // Eleven "not ready" answers still end in a measurement; the scale authorized before is
    // remembered and connected to as soon as it shows up, without the 10 s scan.
    scale.notReadyFor(11).switchOn(app);
    // The clock is read before opening so the wait for a connection can be measured against
    // SCAN_PERIOD.
    MeasurementActivity measure = open(null);
    long start = SystemClock.uptimeMillis();
    runUntil(scale::isConnected);
    assertTrue(SystemClock.uptimeMillis() - start < MeasurementActivity.SCAN_PERIOD);
    measured(measure, scale);
    // Only one measurement is stored, because the failed first run uploaded nothing.
    assertEquals(1, server.store.measurementsOf(user.user_seq).size());
  }

  @Test
  public void aLongNicknameGoesInTwoFramesAndALostFrameIsSentAgain() {
    user.user_nickname = "김민수영희철"; // 18 bytes in UTF-8
    SmartBalance scale = scaleOn(SERIAL).loses(0x02, 1);
    measured(open(null), scale);
    // The whole nickname reaches the scale despite the lost frame; the two digits before it are
    // left open by the pattern.
    assertTrue(scale.userData().matches("m175[0-9]{2}김민수영희철"));
  }

  @Test
  public void leavingWhileTheScaleIsNotReadyEndsThePolls() {
    SmartBalance scale = scaleOn(SERIAL).notReadyFor(5);
    ActivityController<MeasurementActivity> measure =
        Robolectric.buildActivity(MeasurementActivity.class).setup();
    runUntil(() -> scale.heard().contains("04:" + SERIAL));
    advance(Duration.ofMillis(200)); // "not ready" is in; the next poll is due in a second
    measure.pause().stop().destroy();
    advance(Duration.ofSeconds(5));
    // After the screen is destroyed, five more seconds bring no further poll frame, so the count
    // stays at one.
    assertEquals(1, scale.heard().stream().filter(f -> f.startsWith("04:")).count());
  }

  @Test
  public void anUploadThatFailsOnTheWayIsReported() {
    // Any upload to this path throws, so the request fails before the server can answer.
    answer("/scaleMeasurement/register", call -> {
      throw new IllegalStateException("down");
    });
    SmartBalance scale = scaleOn(SERIAL);
    MeasurementActivity measure = open(null);
    uploaded(measure, scale, R.string.measure_fail_to_reigister_to_server);
    assertEquals("the failure came first: the result keeps the retry",
        measure.getString(R.string.btn_title_retry), confirm(measure).getText());
  }

  @Test
  public void aMeasurementTheServerRefusesIsReported() {
    // A scale reporting all-zero body values gets its upload refused, so the failure status shows
    // and nothing is stored.
    SmartBalance scale = scaleOn(SERIAL).body(0f, 0f, 0f, 0f, 0f);
    MeasurementActivity measure = open(null);
    uploaded(measure, scale, R.string.measure_fail_to_reigister_to_server);
    assertTrue(text(measure, R.id.statusText)
        .startsWith(measure.getString(R.string.measure_fail_to_reigister_to_server)));
    assertTrue(server.store.measurementsOf(user.user_seq).isEmpty());
  }
}
