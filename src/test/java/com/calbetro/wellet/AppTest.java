package com.calbetro.wellet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calbetro.stub.media.MediaStoreProvider;
import com.calbetro.stub.server.ApiServer;
import com.calbetro.stub.server.Store;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.fragment.BaseFragment;
import com.calbetro.wellet.fragment.dialog.ProgressDialogFrament;
import com.calbetro.wellet.utils.UnitUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the API stand-in runs in-process, set before ServerConfig loads, and
 * the app's singletons start fresh with each test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected static final ApiServer server = startServer();
  private static final AtomicLong count = new AtomicLong();
  private final Map<String, ApiServer.Route> replaced = new HashMap<>();

  private static ApiServer startServer() {
    try {
      return ApiServer.start().useForApp();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Before
  public void freshSingletons() throws Exception {
    clear(UserManager.class, "sInstance");
    clear(UnitUtil.class, "instant");
    MediaStoreProvider.register();
  }

  /** Answers still on their way must not reach the next test's fresh singletons. */
  @After
  public void dropPendingAnswers() {
    WelletApplication.getApplication().getRequestQueue().cancelAll(request -> true);
    replaced.forEach(server::route);
  }

  /**
   * Has the stand-in answer the path (as "/user/login") with the route for this test only; a
   * route that throws gives the app an HTTP 500, a Volley error.
   */
  protected void answer(String path, ApiServer.Route route) {
    ApiServer.Route old = server.route(path, route);
    replaced.putIfAbsent(path, old);
  }

  private static void clear(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, null);
  }

  /** Runs the main looper, where Volley answers, until the condition holds (10 s at most). */
  protected static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in 10 s");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits until the activity shows no progress dialog, as a user must before tapping on. */
  protected static void waitForNoProgress(Activity activity) {
    waitFor(() -> !(activity.getFragmentManager().findFragmentByTag(BaseFragment.PROGRESS_DIALOG_TAG)
        instanceof ProgressDialogFrament));
  }

  /** Advances the main looper's clock, running what falls due. */
  protected static void advance(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  /** A measurement of the user's from the user's scale, taken at the given moment. */
  protected static Store.Measurement measurement(Store.User user, long moment) {
    Store.Measurement m = new Store.Measurement();
    m.measurement_seq = server.store.nextSeq();
    m.user_seq = user.user_seq;
    m.device_code = user.device_code;
    m.measure_moment = moment;
    synchronized (server.store) {
      server.store.measurements.add(m);
    }
    return m;
  }

  /** The same with 70 kg, BMI 22.9, 14 kg fat (20 %), 30 kg muscle and 56 kg fat-free mass. */
  protected static Store.Measurement bodyMeasurement(Store.User user, long moment) {
    Store.Measurement m = measurement(user, moment);
    m.weight = 70;
    m.bmi = 22.9f;
    m.fat = 14;
    m.fat_percent = 20;
    m.muscle = 30;
    m.ffm = 56;
    return m;
  }

  /** A user the server knows, with a fresh e-mail, password "secret1" and device code "DEV1". */
  protected static Store.User seedUser() {
    Store.User user = new Store.User();
    user.user_email = "user" + count.incrementAndGet() + "@example.com";
    user.password = "secret1";
    user.device_code = "DEV1";
    user.user_name = "Kim";
    user.user_nickname = "kimmy";
    user.user_gender = "m";
    user.user_birthday = "19900315";
    user.body.user_height = 175;
    user.body.user_weight = 70;
    user.body.user_waist = 80;
    user.body.user_hip = 95;
    return server.store.addUser(user);
  }
}
