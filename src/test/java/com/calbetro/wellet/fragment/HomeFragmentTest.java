/*
 * Runs Home in MainActivity against the stub server. It checks the measurement bars and goal in
 * the user's units, room temperature and humidity, the photo over its blurred copy, the daily tip,
 * the one-time guide and version notice, and where the set-target button leads. A listener on the
 * app's Volley queue tracks queued minus finished requests in pending, and settle waits for zero,
 * so assertions run after every answer is handled. Most tests write the session preferences
 * directly and launch MainActivity instead of logging in.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.calbetro.stub.server.Reply;
import com.calbetro.stub.server.Store;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.utils.SharedPreferencesHelper;
import com.calbetro.wellet.views.HomeUserInfo;
import com.calbetro.welletbluetooth.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class HomeFragmentTest extends AppTest {

  private static final long DAY = 24L * 3600 * 1000;
  /**
   * Raised on REQUEST_QUEUED and lowered on REQUEST_FINISHED; zero means no request is
   * outstanding.
   */
  private final AtomicInteger pending = new AtomicInteger();

  @Before
  public void countRequests() {
    // Registered before each test's activity is built, so every request the screens send is
    // counted.
    WelletApplication.getApplication().getRequestQueue().addRequestEventListener((r, event) -> {
      if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
        pending.incrementAndGet();
      } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
        pending.decrementAndGet();
      }
    });
  }

  /** Waits until every request sent so far has been answered and its answer handled. */
  private void settle() {
    waitFor(() -> pending.get() == 0);
  }

  private static SharedPreferencesHelper prefs() {
    return WelletApplication.getApplication().getSharedPreferencesHelper();
  }

  private static Store.User userWithPrefs() {
    Store.User user = seedUser();
    prefs().setLong("USER_SEQ", user.user_seq);
    // The saved USER_SEQ and device code let MainActivity start as a logged-in session without the
    // login screen.
    prefs().setString("USER_DEVICE_CODE", "DEV1");
    return user;
  }

  private static Store.Measurement measure(Store.User user) {
    return bodyMeasurement(user, System.currentTimeMillis() - DAY);
  }

  private static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra(LoginActivity.NEW_RECORD, false)).setup().get();
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  private static String text(MainActivity main, int id) {
    return text(main.getWindow().getDecorView(), id);
  }

  private static Fragment front(MainActivity main) {
    return main.getFragmentManager().findFragmentById(R.id.container);
  }

  private static AlertDialog notice(MainActivity main) {
    DialogFragment dialog =
        (DialogFragment) main.getFragmentManager().findFragmentByTag("NoticeDialogTag");
    // Null when the notice was never added or has been removed, so tests can assert that it is
    // gone.
    return dialog == null || !dialog.isAdded() ? null : (AlertDialog) dialog.getDialog();
  }

  private static void click(MainActivity main, int id) {
    main.findViewById(id).performClick();
    // A waitFor that is true at once gives work posted by the click a chance to run before the
    // caller asserts.
    waitFor(() -> true);
  }

  private static int guidesShown() {
    int count = 0;
    // Counts every shown dialog that holds the home coach mark, so a second guide would raise the
    // count.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.findViewById(R.id.coach_mark_master_view_home) != null) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void afterLoginHomeShowsMeasurementGoalAndRoomInTheUsersUnits() {
    Store.User user = seedUser();
    // The assertions below read unit 1 for weight and temperature as lb and ℉.
    user.units.weight = 1;
    user.units.temperature = 1;
    measure(user);
    Store.Goal goal = new Store.Goal();
    goal.user_seq = String.valueOf(user.user_seq);
    // Type 2 is expected to show the curvy body shape title; the goal spans 60 days, and 60 / 7 ≈
    // 8.6 is shown as "8 Week".
    goal.goal_type = 2;
    goal.goal_bmi = 21;
    goal.goal_weight = 65;
    goal.goal_fat = 18;
    goal.goal_muscle = 32;
    goal.goal_start = System.currentTimeMillis() - 3 * DAY;
    goal.goal_end = goal.goal_start + 60 * DAY;
    server.store.goals.add(goal);
    Store.Environment room = new Store.Environment();
    room.device_code = "DEV1";
    // 20 °C is expected as 68.0 ℉: 20 × 9 / 5 + 32 = 68.
    room.temperature = 20;
    room.humidity = 45;
    server.store.environments.add(room);

    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    waitFor(() -> login.findViewById(R.id.login_btn_login_id) != null);
    ((EditText) login.findViewById(R.id.login_form_email_id)).setText(user.user_email);
    ((EditText) login.findViewById(R.id.login_form_password_id)).setText("secret1");
    login.findViewById(R.id.login_btn_login_id).performClick();
    // Logging in starts MainActivity, and the activity is then built from that very intent.
    waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        shadowOf(login).getNextStartedActivity()).setup().get();
    settle();

    assertTrue(front(main) instanceof HomeFragment);
    HomeUserInfo bmi = main.findViewById(R.id.home_bmi_bar);
    HomeUserInfo weight = main.findViewById(R.id.home_weight_bar);
    HomeUserInfo fat = main.findViewById(R.id.home_bodyfat_bar);
    HomeUserInfo muscle = main.findViewById(R.id.home_muscle_bar);
    assertEquals("22.9", bmi.getValue().getText().toString());
    assertEquals("154.3 lb", weight.getValue().getText() + " " + weight.getUnit().getText());
    assertEquals("20.0 %", fat.getValue().getText() + " " + fat.getUnit().getText());
    assertEquals("66.1 lb", muscle.getValue().getText() + " " + muscle.getUnit().getText());
    assertEquals("1579", text(main, R.id.user_ffm));
    assertTrue(bmi.getPercent().getProgress() > 0);

    assertEquals(main.getString(R.string.home_curvy_body_shape_title),
        text(main, R.id.home_target_name));
    assertEquals("8 Week", text(main, R.id.home_goal_week));
    SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
    assertEquals(day.format(new Date(goal.goal_start)) + " ~ "
        + day.format(new Date(goal.goal_end)), text(main, R.id.goal_date));
    assertEquals("21.0", text(bmi, R.id.home_info_goal_id));
    // Goals convert too: 65 kg gives 143.3 lb (65 × 2.2046 ≈ 143.30) and 32 kg of muscle gives
    // 70.5 lb (≈ 70.55).
    assertEquals("143.3", text(weight, R.id.home_info_goal_id));
    assertEquals("70.5", text(muscle, R.id.home_info_goal_id));
    // The weight of 154.3 lb is above its goal, so it shows the down arrow; the muscle of 66.1 lb
    // is below its goal, so it shows the up arrow.
    assertEquals(R.drawable.home_ico_down,
        shadowOf(weight.getGrow().getBackground()).getCreatedFromResId());
    assertEquals(R.drawable.home_ico_up,
        shadowOf(muscle.getGrow().getBackground()).getCreatedFromResId());

    assertEquals("68.0 ℉", text(main, R.id.home_user_temp_id) + " "
        + text(main, R.id.home_user_temp_unit_id));
    assertEquals("45.0", text(main, R.id.home_user_hum_id));
  }

  @Test
  public void homeShowsTheNicknameAndPhotoOverItsBlurredCopy() {
    Store.User user = userWithPrefs();
    measure(user);
    // A 40 × 40 image, red on the left half and blue on the right, is served at a unique path and
    // used as the user's picture.
    Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 40; x++) {
      for (int y = 0; y < 40; y++) {
        picture.setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    picture.compress(Bitmap.CompressFormat.PNG, 100, png);
    String path = "/images/face" + server.store.nextSeq() + ".png";
    server.route(path, get -> png.toByteArray());
    user.user_picture_url = server.url() + path;

    MainActivity main = launch();
    ImageView photo = main.findViewById(R.id.home_user_profile_id);
    ImageView background = main.findViewById(R.id.home_user_profile_bg_id);
    waitFor(() -> photo.getDrawable() != null && background.getDrawable() != null);
    assertEquals("kimmy", text(main, R.id.common_user_name_id));
    Bitmap blurred = ((BitmapDrawable) background.getDrawable()).getBitmap();
    // At the centre the blur must mix both halves, so red and blue each exceed 40.
    int middle = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2);
    assertTrue("red and blue run together", Color.red(middle) > 40 && Color.blue(middle) > 40);
  }

  @Test
  public void todaysTipExpandsAndCloses() {
    measure(userWithPrefs());
    MainActivity main = launch();
    settle();
    TextView tip = main.findViewById(R.id.home_tips_text_collapse);
    assertFalse(tip.getText().toString().isEmpty());

    click(main, R.id.home_tips_expand);
    // Expanding allows up to 10 lines and swaps the expand button for close and get-more.
    assertEquals(10, tip.getMaxLines());
    assertEquals(View.GONE, main.findViewById(R.id.home_tips_expand).getVisibility());
    assertEquals(View.VISIBLE, main.findViewById(R.id.home_tips_close).getVisibility());
    assertEquals(View.VISIBLE, main.findViewById(R.id.home_tips_get_more).getVisibility());

    click(main, R.id.home_tips_close);
    // Advancing 400 ms lets the collapse complete before the checks.
    advance(Duration.ofMillis(400));
    assertEquals(1, tip.getMaxLines());
    assertEquals(View.VISIBLE, main.findViewById(R.id.home_tips_expand).getVisibility());
    assertEquals(View.GONE, main.findViewById(R.id.home_tips_close).getVisibility());
    assertEquals(View.GONE, main.findViewById(R.id.home_tips_get_more).getVisibility());
  }

  @Test
  public void theGuideAndANewerNoticeShowOnlyOnce() {
    measure(userWithPrefs());
    // The last seen notice sequence is 2, so a newer notice shows and its sequence, 3, is stored.
    prefs().setInt(HomeFragment.LAST_NOTICE_SEQ, 2);
    MainActivity main = launch();
    settle();
    assertEquals(1, guidesShown());
    Dialog guide = ShadowDialog.getShownDialogs().stream()
        .filter(d -> d.findViewById(R.id.coach_mark_master_view_home) != null)
        .findFirst().get();
    // Tapping the coach-mark view closes the guide.
    guide.findViewById(R.id.coach_mark_master_view_home).performClick();
    assertFalse(guide.isShowing());

    AlertDialog notice = notice(main);
    assertTrue(shadowOf(notice).getMessage().toString().startsWith("Version 1.6.6"));
    assertEquals(3, prefs().getInt(HomeFragment.LAST_NOTICE_SEQ, 0));
    // The notice's positive button opens the version screen.
    notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
    assertTrue(front(main) instanceof VersionFragment);

    click(main, R.id.drawer_item_home);
    settle();
    assertTrue(front(main) instanceof HomeFragment);
    // Back on Home, the guide count stays at 1 and no notice reappears, since sequence 3 is now
    // saved.
    assertEquals(1, guidesShown());
    assertNull(notice(main));
  }

  @Test
  public void withoutAMeasurementSetATargetLeadsToTheUnknownScreen() {
    userWithPrefs();
    MainActivity main = launch();
    settle();
    // No notice sequence was saved, so a notice shows at start; its negative button dismisses it.
    notice(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertEquals(main.getString(R.string.home_info_no_value),
        ((HomeUserInfo) main.findViewById(R.id.home_weight_bar)).getValue().getText());
    assertEquals(main.getString(R.string.home_set_a_target_title),
        text(main, R.id.home_target_name));
    assertEquals(R.drawable.home_default_bg_a, shadowOf(
        main.findViewById(R.id.home_user_profile_bg_id).getBackground()).getCreatedFromResId());

    AtomicInteger polls = new AtomicInteger();
    // The unknown screen polls getUnknowns; an empty list makes it ask again 2 s later, and polls
    // counts each call.
    answer("/scaleMeasurement/getUnknowns", call -> {
      polls.incrementAndGet();
      return Reply.of("200").with("list", new int[0]);
    });
    click(main, R.id.home_balance_setting_id);
    assertTrue(front(main) instanceof UnknowVerifyFragment);
    settle();
    assertEquals(1, polls.get());
    advance(Duration.ofSeconds(2)); // none yet: asked again 2 s later
    waitFor(() -> polls.get() == 2);
    click(main, R.id.unknown_cancel_btn);
    assertTrue(front(main) instanceof HomeFragment);

    click(main, R.id.home_balance_setting_id);
    click(main, R.id.unknown_btn);
    assertTrue(front(main) instanceof HistoryFragment);
    // History opened from the unknown screen carries fromUnknown, so its menu button returns to
    // the unknown screen rather than Home.
    assertTrue(front(main).getArguments().getBoolean("fromUnknown"));
    ((View) main.findViewById(R.id.common_menu_id).getParent()).performClick();
    waitFor(() -> true);
    assertTrue(front(main) instanceof UnknowVerifyFragment);

    click(main, R.id.unknown_close_btn);
    assertTrue(front(main) instanceof HomeFragment);
    // Closing leaves one back-stack entry and clears CHECK_UNKNOW.
    assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    assertFalse(prefs().getBoolean("CHECK_UNKNOW", true));
  }

  @Test
  public void setATargetOpensTheGoalSetupOnlyAfterACompleteMeasurement() {
    Store.User user = userWithPrefs();
    // A muscle value of 0 leaves the measurement incomplete, so set-target still leads to the
    // unknown screen.
    measure(user).muscle = 0;
    MainActivity main = launch();
    settle();
    notice(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    click(main, R.id.home_balance_setting_id);
    assertTrue("no muscle measured", front(main) instanceof UnknowVerifyFragment);

    // A complete measurement stamped now becomes the latest; after closing and settling,
    // set-target opens step 1 of goal setup.
    measure(user).measure_moment = System.currentTimeMillis();
    click(main, R.id.unknown_close_btn);
    settle();
    click(main, R.id.home_balance_setting_id);
    assertTrue(front(main) instanceof BalanceSettingFragmentStep1);
  }
}
