/*
 * Drives MainActivity under Robolectric for a user who already has one measurement, covering the
 * drawer and its sections, log out, the Back key with its exit question, push registration and the
 * new-record badge. Each test seeds the user and the prefs the activity is launched with, then
 * starts it through start(), which waits for the notice shown on the first start and closes it.
 * Later lookups under the same dialog tag therefore find only dialogs the test itself caused. The
 * visible screen is read as the fragment in R.id.container, and pushes arrive as broadcasts
 * addressed to the app's GcmBroadcastReceiver.
 */
package com.calbetro.wellet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.calbetro.stub.server.Store;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.fragment.BalanceTipFragment;
import com.calbetro.wellet.fragment.HomeFragment;
import com.calbetro.wellet.fragment.MedicalTestFragment;
import com.calbetro.wellet.fragment.ObesicyAgeFragment;
import com.calbetro.wellet.fragment.SettingFragment;
import com.calbetro.wellet.fragment.TrendFragment;
import com.calbetro.wellet.gcm.GCMManager;
import com.calbetro.wellet.gcm.GcmBroadcastReceiver;
import com.calbetro.wellet.utils.SharedPreferencesHelper;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The shell around the screens: drawer, log out, Back, push registration and the badge. */
public class MainActivityTest extends AppTest {

  private static SharedPreferencesHelper prefs() {
    return WelletApplication.getApplication().getSharedPreferencesHelper();
  }

  /** A user with one measurement from the scale DEV1, taken at the given moment. */
  private static Store.User userWithMeasurement(long moment) {
    Store.User user = seedUser();
    bodyMeasurement(user, moment);
    // Writes the same two prefs that login writes, as SplashAndLoginTest checks, so the activity
    // opens for this user and scale code.
    prefs().setLong("USER_SEQ", user.user_seq);
    prefs().setString("USER_DEVICE_CODE", "DEV1");
    return user;
  }

  private static MainActivity launch() {
    // NEW_RECORD false is what login sends when the user has no unseen measurement.
    return Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra(LoginActivity.NEW_RECORD, false)).setup().get();
  }

  /** The first start: Home, with the newest notice, which is closed. */
  private static MainActivity start() {
    MainActivity main = launch();
    // The notice appears after setup returns, so the test waits for it before dismissing;
    // dismissing it here keeps it from answering later shownDialog calls.
    waitFor(() -> main.getFragmentManager().findFragmentByTag("NoticeDialogTag") != null);
    ((DialogFragment) main.getFragmentManager().findFragmentByTag("NoticeDialogTag")).dismiss();
    waitFor(() -> true);
    return main;
  }

  private static Fragment front(MainActivity main) {
    return main.getFragmentManager().findFragmentById(R.id.container);
  }

  private static void open(MainActivity main, int drawerItem) {
    main.findViewById(drawerItem).performClick();
    waitFor(() -> true);
  }

  private static void pressBack(MainActivity main) {
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    waitFor(() -> true);
  }

  private static AlertDialog shownDialog(MainActivity main) {
    DialogFragment dialog =
        (DialogFragment) main.getFragmentManager().findFragmentByTag("NoticeDialogTag");
    // Gives null when no fragment carries the tag or it is no longer added, so a notice that was
    // already dismissed is not taken for one on screen.
    return dialog == null || !dialog.isAdded() ? null : (AlertDialog) dialog.getDialog();
  }

  private static void push(MainActivity main, String type) {
    // The RECEIVE action is sent straight to the receiver class, and message_type chooses which
    // kind of push the app handles.
    main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .setClass(main, GcmBroadcastReceiver.class).putExtra("message_type", type));
    waitFor(() -> true);
  }

  @Test
  public void theMenuButtonOpensTheDrawerAndEachEntryItsScreen() {
    userWithMeasurement(System.currentTimeMillis());
    MainActivity main = start();
    assertTrue(front(main) instanceof HomeFragment);

    ((View) main.findViewById(R.id.common_menu_id).getParent()).performClick();
    // The drawer slides in while frames are drawn.
    Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    // Thirty drawn frames, 20 ms apart, give the drawer 600 ms of clock to finish sliding before
    // isDrawerOpen is checked.
    for (int i = 0; i < 30; i++) {
      advance(Duration.ofMillis(20));
      main.getWindow().getDecorView().draw(canvas);
    }
    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
    assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.navigation_drawer)));

    int[] items = {R.id.drawer_item_trend, R.id.drawer_item_obesity_age,
        R.id.drawer_item_balance_tip, R.id.drawer_item_medical_test, R.id.drawer_item_setting,
        R.id.drawer_item_home};
    Class<?>[] screens = {TrendFragment.class, ObesicyAgeFragment.class,
        BalanceTipFragment.class, MedicalTestFragment.class, SettingFragment.class,
        HomeFragment.class};
    // Opens the entries in order; the back stack staying at one entry after each shows that a
    // section replaces the previous one instead of piling up.
    for (int i = 0; i < items.length; i++) {
      open(main, items[i]);
      assertEquals(screens[i], front(main).getClass());
      assertEquals("a section replaces the one before", 1,
          main.getFragmentManager().getBackStackEntryCount());
    }

    open(main, R.id.drawer_item_measure);
    // The measure entry leaves the fragments alone and starts MeasurementActivity for a result,
    // with request code 123.
    ShadowActivity.IntentForResult measure = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(MeasurementActivity.class.getName(),
        measure.intent.getComponent().getClassName());
    assertEquals(123, measure.requestCode);
  }

  @Test
  public void logOutReturnsToTheLoginScreenWithAutoLoginOff() {
    userWithMeasurement(System.currentTimeMillis());
    prefs().setBoolean("AUTO_LOGIN", true);
    MainActivity main = start();
    open(main, R.id.drawer_item_logout);
    assertEquals(LoginActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    // Log out finishes this activity, turns AUTO_LOGIN off and sets CHECK_UNKNOW to true.
    assertTrue(main.isFinishing());
    assertFalse(prefs().getBoolean("AUTO_LOGIN", true));
    assertTrue(prefs().getBoolean("CHECK_UNKNOW", false));
  }

  @Test
  public void backOnHomeAsksToLeaveAndElsewhereReturnsHome() {
    userWithMeasurement(System.currentTimeMillis());
    MainActivity main = start();
    pressBack(main);
    AlertDialog ask = shownDialog(main);
    assertEquals(main.getString(R.string.dialog_show_exit_comment),
        shadowOf(ask).getMessage().toString());
    // The negative button only closes the question, so the activity keeps running.
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    waitFor(() -> true);
    assertFalse(main.isFinishing());

    open(main, R.id.drawer_item_balance_tip);
    // Outside Home, Back goes to Home and asks nothing; only a Back pressed on Home raises the
    // exit question.
    pressBack(main);
    assertTrue(front(main) instanceof HomeFragment);
    assertFalse(main.isFinishing());

    pressBack(main);
    shownDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
    assertTrue(main.isFinishing());
  }

  @Test
  public void thePushIdIsRegisteredOnceAndTheServerKeepsIt() {
    Store.User user = userWithMeasurement(System.currentTimeMillis());
    start();
    // Registration finishes in the background, so the test waits until the server's user record
    // holds an id, which must equal the one saved in the prefs.
    waitFor(() -> user.gcm_id != null);
    String id = prefs().getString(GCMManager.PROPERTY_REG_ID, "");
    assertEquals(id, user.gcm_id);

    // The next start sends the stored id again instead of registering a new one.
    user.gcm_id = null;
    // launch() and not start(), because only the registration is watched here, not the notice.
    launch();
    waitFor(() -> user.gcm_id != null);
    assertEquals(id, user.gcm_id);
    assertEquals(id, prefs().getString(GCMManager.PROPERTY_REG_ID, ""));
  }

  @Test
  public void aPushShowsTheNewRecordBadgeOnTheScreenInFront() {
    userWithMeasurement(System.currentTimeMillis());
    MainActivity main = start();
    open(main, R.id.drawer_item_trend);
    View badge = main.findViewById(R.id.common_new_record);
    assertEquals(View.GONE, badge.getVisibility());
    // A deleted_messages push must leave the badge hidden; only the message type sets it.
    push(main, "deleted_messages");
    assertEquals("no new record in a deleted-messages notice", View.GONE, badge.getVisibility());
    push(main, GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE);
    assertEquals(View.VISIBLE, badge.getVisibility());
    // Home is looked up again after the switch, and its badge still shows, so the new-record state
    // outlives the change of section.
    open(main, R.id.drawer_item_home);
    assertEquals(View.VISIBLE, main.findViewById(R.id.common_new_record).getVisibility());
  }
}
