/*
 * Covers IntroActivity's two-second splash with its auto-login branch, and LoginActivity's form,
 * against server answers that single tests replace with answer(). A successful login is seen
 * through the MainActivity intent the screen starts and the prefs it writes: USER_SEQ,
 * USER_DEVICE_CODE and AUTO_LOGIN. A failure is seen through the error TextView, the progress
 * dialog and no activity being started. started() waits because both screens start the next
 * activity only after asynchronous work.
 */
package com.calbetro.wellet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calbetro.stub.server.Reply;
import com.calbetro.stub.server.Store;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.utils.SharedPreferencesHelper;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProgressDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashAndLoginTest extends AppTest {

  private static SharedPreferencesHelper prefs() {
    return WelletApplication.getApplication().getSharedPreferencesHelper();
  }

  private static LoginActivity openLogin() {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // The form's button is awaited so that logIn finds the views it fills in.
    waitFor(() -> login.findViewById(R.id.login_btn_login_id) != null);
    return login;
  }

  private static void logIn(Activity login, String email, String password, boolean auto) {
    ((EditText) login.findViewById(R.id.login_form_email_id)).setText(email);
    ((EditText) login.findViewById(R.id.login_form_password_id)).setText(password);
    ((CheckBox) login.findViewById(R.id.login_checkbox_auto)).setChecked(auto);
    // Clicking sends a request only when both fields are filled;
    // anEmptyFieldAsksForBothAndSendsNothing checks the empty case.
    login.findViewById(R.id.login_btn_login_id).performClick();
  }

  private static Intent started(Activity activity) {
    // peek does not consume the intent, so the wait leaves it for getNextStartedActivity to
    // return.
    waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void splashShowsTheLoginFormAfterTwoSecondsWithoutAutoLogin() {
    IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    // At 1.9 s nothing has started; at 2.1 s the login screen has and the splash is finishing.
    advance(Duration.ofMillis(1900));
    assertNull(shadowOf(intro).peekNextStartedActivity());
    advance(Duration.ofMillis(200));
    assertEquals(LoginActivity.class.getName(), started(intro).getComponent().getClassName());
    assertTrue(intro.isFinishing());
  }

  @Test
  public void loginWithAutoLoginMakesTheNextStartSkipTheForm() {
    Store.User user = seedUser();
    LoginActivity login = openLogin();
    logIn(login, user.user_email, "secret1", true);
    Intent main = started(login);
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // The seeded user has no measurement yet, so NEW_RECORD is false; with one, the next test sees
    // true.
    assertFalse("no measurement yet", main.getBooleanExtra(LoginActivity.NEW_RECORD, true));
    assertEquals(user.user_seq, prefs().getLong("USER_SEQ", 0));
    assertEquals("DEV1", prefs().getString("USER_DEVICE_CODE", null));

    IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    // With AUTO_LOGIN stored by the login above, the splash goes straight to MainActivity and then
    // writes the "dATE" pref within 5 s of now.
    advance(Duration.ofSeconds(2));
    assertEquals(MainActivity.class.getName(), started(intro).getComponent().getClassName());
    waitFor(() -> prefs().getLong("dATE", 0) != 0);
    assertTrue(Math.abs(prefs().getLong("dATE", 0) - System.currentTimeMillis()) < 5_000);
  }

  @Test
  public void aMeasurementNotYetSeenMarksANewRecord() {
    Store.User user = seedUser();
    measurement(user, System.currentTimeMillis());
    LoginActivity login = openLogin();
    logIn(login, user.user_email, "secret1", false);
    assertTrue(started(login).getBooleanExtra(LoginActivity.NEW_RECORD, false));
    // Leaving the box unchecked stores AUTO_LOGIN as false.
    assertFalse(prefs().getBoolean("AUTO_LOGIN", true));
  }

  @Test
  public void wrongPasswordShowsTheFailureAndStays() {
    Store.User user = seedUser();
    LoginActivity login = openLogin();
    logIn(login, user.user_email, "wrong", false);
    TextView error = login.findViewById(R.id.login_txv_invalided);
    // The error text is set only when the server's refusal arrives, so the test waits for it.
    waitFor(() -> login.getString(R.string.login_fail).equals(error.getText().toString()));
    assertNull(shadowOf(login).peekNextStartedActivity());
  }

  @Test
  public void anEmptyFieldAsksForBothAndSendsNothing() {
    LoginActivity login = openLogin();
    logIn(login, "someone@example.com", "", false);
    TextView error = login.findViewById(R.id.login_txv_invalided);
    assertEquals(login.getString(R.string.login_login_fail_title), error.getText().toString());
    // No progress dialog was ever shown, which means no request left the screen.
    assertNull("no request, so no progress", ShadowProgressDialog.getLatestDialog());
  }

  @Test
  public void autoLoginForAnUnknownUserOrAFailedLookupFallsBackToTheForm() {
    prefs().setBoolean("AUTO_LOGIN", true);
    // No seeded user has this number, so auto login fails, the form opens and AUTO_LOGIN is
    // cleared.
    prefs().setLong("USER_SEQ", 987654);
    IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    advance(Duration.ofSeconds(2));
    assertEquals(LoginActivity.class.getName(), started(intro).getComponent().getClassName());
    assertFalse(prefs().getBoolean("AUTO_LOGIN", true));

    prefs().setBoolean("AUTO_LOGIN", true);
    // A failing getKnowns lookup also falls back to the form and clears AUTO_LOGIN.
    answer("/scaleMeasurement/getKnowns", call -> { throw new IllegalStateException("down"); });
    IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
    advance(Duration.ofSeconds(2));
    assertEquals(LoginActivity.class.getName(), started(again).getComponent().getClassName());
    assertFalse(prefs().getBoolean("AUTO_LOGIN", true));
  }

  @Test
  public void aFailedUnitLookupAfterLoginHidesTheProgressAndSaysSo() {
    Store.User user = seedUser();
    LoginActivity login = openLogin();
    TextView error = login.findViewById(R.id.login_txv_invalided);
    // The unit lookup answers with code "500", which the screen treats as a failure after the
    // login itself succeeded.
    answer("/user/getUnitSet", call -> Reply.of("500"));
    logIn(login, user.user_email, "secret1", false);
    // On both failure kinds the progress dialog is hidden again before the error is checked.
    waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
    assertEquals(login.getString(R.string.login_login_fail_title), error.getText().toString());
    answer("/user/getUnitSet", call -> { throw new IllegalStateException("down"); });
    logIn(login, user.user_email, "secret1", false);
    waitFor(() -> !ShadowProgressDialog.getLatestDialog().isShowing());
    assertEquals(View.VISIBLE, error.getVisibility());
    assertNull(shadowOf(login).peekNextStartedActivity());
  }

  @Test
  public void theUnitAnswerAfterTheLoginScreenIsGoneIsDropped() {
    Store.User user = seedUser();
    CountDownLatch held = new CountDownLatch(1);
    // The answer blocks on the latch for up to 10 s; once released it returns the user's units,
    // and on timeout it returns null.
    answer("/user/getUnitSet", call -> held.await(10, TimeUnit.SECONDS)
        ? Reply.of("200").with("unitSet", user.units) : null);
    ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
    waitFor(() -> screen.get().findViewById(R.id.login_btn_login_id) != null);
    logIn(screen.get(), user.user_email, "secret1", false);
    // USER_SEQ being stored shows the login answer arrived, so the unit lookup is now the request
    // held on the latch.
    waitFor(() -> prefs().getLong("USER_SEQ", 0) == user.user_seq);
    // The screen is destroyed before the held answer is released, so it arrives after the screen
    // is gone.
    screen.pause().stop().destroy();
    AtomicBoolean answered = new AtomicBoolean();
    // The listener marks when the queue finishes the held request; the test passes when that
    // happens without an exception.
    WelletApplication.getApplication().getRequestQueue().addRequestFinishedListener(
        request -> answered.set(true));
    held.countDown();
    waitFor(answered::get);
  }
}
