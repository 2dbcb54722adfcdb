package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.UnitEntity;
import com.calbetro.wellet.utils.SharedPreferencesHelper;
import com.calbetro.welletbluetooth.R;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** Shared steps of the Trend, History and temperature/humidity tests. */
abstract class TrendAreaTestBase extends AppTest {

  static final long DAY = 86_400_000L;

  static SharedPreferencesHelper prefs() {
    return WelletApplication.getApplication().getSharedPreferencesHelper();
  }

  /** A user with a scale of its own, so that no other test's readings or measurements show. */
  static Store.User newUser() {
    Store.User user = seedUser();
    user.device_code = "DEV-" + user.user_seq;
    return user;
  }

  /** A measurement the user's scale uploaded for the user. */
  static Store.Measurement measure(Store.User user, long moment, float weight, float bmi) {
    Store.Measurement m = unassigned(user.device_code, moment, weight, bmi);
    m.user_seq = user.user_seq;
    return m;
  }

  /** A measurement the scale uploaded for no user. */
  static Store.Measurement unassigned(String device, long moment, float weight, float bmi) {
    Store.Measurement m = new Store.Measurement();
    m.measurement_seq = server.store.nextSeq();
    m.device_code = device;
    m.measure_moment = moment;
    m.weight = weight;
    m.bmi = bmi;
    m.fat_percent = 20;
    m.muscle = weight / 2;
    synchronized (server.store) {
      server.store.measurements.add(m);
    }
    return m;
  }

  /** The user logged in (units as login leaves them: weight 1 = lb, temperature 1 = F), on Home. */
  static MainActivity logIn(Store.User user, int weightUnit, int temperatureUnit) {
    prefs().setLong("USER_SEQ", user.user_seq);
    prefs().setString("USER_DEVICE_CODE", user.device_code);
    UnitEntity.UnitSet units = new UnitEntity.UnitSet();
    units.weight = weightUnit;
    units.temperature = temperatureUnit;
    UserManager.getInstance(WelletApplication.getApplication()).setUserUnit(units);
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra(LoginActivity.NEW_RECORD, false)).setup().get();
    boolean measured = !server.store.measurementsOf(user.user_seq).isEmpty();
    UserManager cache = UserManager.getInstance(main);
    waitFor(() -> cache.getUserGoal() != null && (!measured || cache.getMeasurementInfo() != null));
    return main;
  }

  /** The screen showing once pending transactions ran. */
  static Fragment screen(MainActivity main) {
    shadowOf(Looper.getMainLooper()).idle();
    return main.getFragmentManager().findFragmentById(R.id.container);
  }

  static View find(Fragment f, int id) {
    return f.getView().findViewById(id);
  }

  static String text(Fragment f, int id) {
    return ((TextView) find(f, id)).getText().toString();
  }

  /** The points the screen gave its GraphView, as "y, y, ..." with two decimals. */
  static String graph(Fragment f) {
    try {
      Object graph = ((ViewGroup) find(f, R.id.trend_graph)).getChildAt(0);
      Field datum = graph.getClass().getDeclaredField("datum");
      datum.setAccessible(true);
      StringBuilder out = new StringBuilder();
      for (Object point : (List<?>) datum.get(graph)) {
        Field y = point.getClass().getDeclaredField("y");
        y.setAccessible(true);
        out.append(out.length() == 0 ? "" : ", ")
            .append(String.format(Locale.US, "%.2f", y.getFloat(point)));
      }
      return out.toString();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Waits until the graph holds the expected points (the answer and the drawing task ran). */
  static void expectGraph(Fragment f, String expected) {
    try {
      waitFor(() -> expected.equals(graph(f)));
    } catch (AssertionError e) {
      assertEquals(expected, graph(f));
    }
  }

  static void touch(View list, int action, float x, float y) {
    MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
    list.dispatchTouchEvent(event);
    event.recycle();
  }

  /** A finger drag of dx pixels across the row, then the slide's time. */
  static void swipe(ViewGroup list, int row, float dx) {
    View r = list.getChildAt(row);
    float x = r.getWidth() / 2f;
    float y = r.getTop() + r.getHeight() / 2f;
    touch(list, MotionEvent.ACTION_DOWN, x, y);
    for (int i = 1; i <= 10; i++) {
      touch(list, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
    }
    touch(list, MotionEvent.ACTION_UP, x + dx, y);
    advance(Duration.ofMillis(500));
  }

  /** A finger tap where the view lies inside the list, whatever covers that spot. */
  static void tap(ViewGroup list, View target) {
    int[] at = new int[2];
    int[] origin = new int[2];
    target.getLocationInWindow(at);
    list.getLocationInWindow(origin);
    float x = at[0] - origin[0] + target.getWidth() / 2f;
    float y = at[1] - origin[1] + target.getHeight() / 2f;
    touch(list, MotionEvent.ACTION_DOWN, x, y);
    touch(list, MotionEvent.ACTION_UP, x, y);
    advance(Duration.ofMillis(100));
  }
}
