/*
 * Exercises the settings screens of MainActivity against the stub server: profile editing and
 * saving, unit conversion, photo upload, push notifications, language, units and device code. Each
 * test seeds a user in the server's store, opens settings through SettingScreens and drives
 * dialogs by tag, text fields and buttons. Saves run asynchronously, so results are awaited with
 * waitFor, sometimes while advancing the clock, and then read back from the store's user,
 * UserManager or shared preferences.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.gcm.GcmBroadcastReceiver;
import com.calbetro.wellet.utils.UnitUtil;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

public class SettingFragmentTest extends SettingScreens {

  /**
   * Tolerance for floats that pass through a unit conversion.
   */
  private static final float NEAR = 0.05f;

  /** Opens the field's picker, dials value tenths (1650 = 165.0) and taps OK. */
  private void pick(int field, int tenths) {
    // The four pickers take the hundreds, tens, units and tenths digits: 1650 gives 1, 6, 5, 0 and
    // 59 gives 0, 0, 5, 9, so only values up to 999.9 fit.
    click(field);
    Dialog picker = dialog("ProgressDialogTag");
    int[] ids = {R.id.picker_value_before_dot_hundreds, R.id.picker_value_before_dot_dozens,
        R.id.picker_value_before_dot_unit, R.id.picker_value_after_dot};
    for (int i = 0; i < 4; i++) {
      ((NumberPicker) picker.findViewById(ids[i])).setValue(tenths / (int) Math.pow(10, 3 - i) % 10);
    }
    picker.findViewById(R.id.picker_ok_btn).performClick();
  }

  @Test
  public void anEditedProfileIsSavedInMetricAndTheUnitsAreKept() {
    Store.User user = seedUser();
    user.units.weight = 1;
    user.units.height = 1;
    user.units.waist = 2;
    user.units.hips = 2;
    openSettings(user);
    // The seeded 70 kg shown in pounds: 70 x 2.20462 = 154.3.
    assertEquals("154.3 lb", text(R.id.create_user_info_weight));

    type(R.id.create_user_info_name, "Lee");
    type(R.id.create_user_info_nick_name, "leeyo");
    click(R.id.create_user_info_gender);
    shadowOf((AlertDialog) dialog("SettingGender")).clickOnItem(1);
    click(R.id.create_user_info_birth);
    DatePickerDialog date = (DatePickerDialog) dialog("ProgressDialogTag");
    // DatePickerDialog months are zero-based, so month 6 is saved as 07 in the yyyyMMdd birthday.
    date.updateDate(1985, 6, 4);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    pick(R.id.create_user_info_weight, 1650);
    // Height is dialled in decimal feet, 5.9 ft, not feet and inches.
    pick(R.id.create_user_info_height, 59);
    pick(R.id.create_user_info_waist, 335);
    pick(R.id.create_user_info_hips, 400);
    assertEquals("Female", text(R.id.create_user_info_gender));
    assertEquals("165.0 lb", text(R.id.create_user_info_weight));
    assertEquals("5.9 ft", text(R.id.create_user_info_height));

    click(R.id.setting_save_btn);
    // Each check advances the clock by 100 ms until the notice reports success.
    waitFor(() -> {
      advance(Duration.ofMillis(100));
      return "Successful!".equals(notice().getMessage());
    });
    assertEquals("leeyo", user.user_nickname);
    assertEquals("f", user.user_gender);
    assertEquals("19850704", user.user_birthday);
    // Stored values are metric: 165.0 lb / 2.20462 = 74.84 kg, 5.9 ft x 30.48 = 179.83 cm, 33.5 in
    // x 2.54 = 85.09 cm and 40.0 in x 2.54 = 101.60 cm.
    assertEquals(74.84f, user.body.user_weight, NEAR);
    assertEquals(179.83f, user.body.user_height, NEAR);
    assertEquals(85.09f, user.body.user_waist, NEAR);
    assertEquals(101.60f, user.body.user_hip, NEAR);
    assertEquals("lb, ft, inch, inch kept", "1122",
        "" + user.units.weight + user.units.height + user.units.waist + user.units.hips);
  }

  /** #21: UnitUtil for a user in lb and inches, and its rounding where a comma is the decimal. */
  @Test
  public void unitsOfAnImperialUserConvertAndRoundInAnyLocale() {
    Store.User user = seedUser();
    user.units.weight = 1;
    user.units.height = 2;
    user.units.waist = 2;
    openSettings(user);
    UnitUtil units = UnitUtil.getInstant(main);
    // Here height unit 2 is inches and results are cut, not rounded: 180 / 2.54 = 70.9 gives 70
    // and 80 / 2.54 = 31.5 gives 31.
    assertEquals("180 cm in inches", 70, units.convertUnit(UnitUtil.HEIGHT, 180));
    assertEquals("80 cm of waist in inches", 31, units.convertUnit(UnitUtil.SIZE_WAIST, 80));
    Locale before = Locale.getDefault();
    try {
      // Germany writes a decimal comma, yet the picker must still get the tenths digit 3 of 154.3;
      // the finally block restores the default locale for the rest of the run.
      Locale.setDefault(Locale.GERMANY);
      click(R.id.create_user_info_weight);
    } finally {
      Locale.setDefault(before);
    }
    assertEquals("154.3 lb", 3, ((NumberPicker) dialog("ProgressDialogTag")
        .findViewById(R.id.picker_value_after_dot)).getValue());
  }

  /** The slip of issue #7: a save without the weight and height pickers sent kg and cm. */
  @Test
  public void aSaveWithoutTheUnitPickersKeepsPoundsAndInches() {
    Store.User user = seedUser();
    user.units.weight = 1;
    user.units.height = 2;
    openSettings(user);
    type(R.id.create_user_info_nick_name, "kimi");
    // Only the nickname changes; the stored 70 kg and 175 cm and both unit choices must come back
    // unchanged.
    click(R.id.setting_save_btn);
    waitFor(() -> "kimi".equals(user.user_nickname));
    assertEquals(1, user.units.weight);
    assertEquals(2, user.units.height);
    assertEquals(70f, user.body.user_weight, NEAR);
    assertEquals(175f, user.body.user_height, NEAR);
  }

  @Test
  public void aSaveTheServerRefusesShowsTheNetworkError() {
    Store.User user = seedUser();
    openSettings(user);
    synchronized (server.store) {
      // With the user gone from the store, the server refuses the save; the change is made while
      // holding the store's lock.
      server.store.users.remove(user);
    }
    click(R.id.setting_save_btn);
    waitFor(() -> "Network Error".equals(notice().getTitle()));
    assertEquals(main.getString(R.string.common_error_content_title), notice().getMessage());
  }

  @Test
  public void aNewPhotoIsUploadedShownAndSavedWithTheProfile() throws Exception {
    Store.User user = seedUser();
    openSettings(user);
    click(R.id.setting_user_profile_id);
    // Item 0 of the photo dialog starts a chooser whose wrapped intent asks for images.
    shadowOf((AlertDialog) dialog("Level 1")).clickOnItem(0);
    Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals("image/*", ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    File png = new File(main.getCacheDir(), "me.png");
    // A 40 x 30 PNG written to the cache dir is returned as the gallery result; its width of 40
    // later tells it apart from the previous avatar.
    try (FileOutputStream out = new FileOutputStream(png)) {
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
          .compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    ImageView avatar = main.findViewById(R.id.setting_user_profile_id);
    Drawable before = avatar.getDrawable();
    shadowOf(main).receiveResult(gallery, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(png)));
    // The upload is done once UserManager's info has a picture URL; advancing a second lets the
    // image reach the avatar.
    waitFor(() -> pictureUrl() != null);
    advance(Duration.ofSeconds(1));
    waitFor(() -> avatar.getDrawable() != before);
    assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    click(R.id.setting_save_btn);
    waitFor(() -> user.user_picture_url != null);
    // Saving sends the uploaded URL, which the server serves under /images/.
    assertEquals(pictureUrl(), user.user_picture_url);
    assertTrue(user.user_picture_url.startsWith(server.url() + "/images/"));
  }

  private String pictureUrl() {
    return UserManager.getInstance(main).getUserInfo().results.user_picture_url;
  }

  @Test
  public void thePushSwitchTurnsTheNewRecordBadgeOffAndOn() {
    openSettings(seedUser());
    click(R.id.setting_general_btn);
    View badge = main.findViewById(R.id.common_new_record);
    // The first click turns push off, so a message leaves the new-record badge hidden; the second
    // turns it on and the badge shows.
    click(R.id.push_notification);
    push();
    assertEquals(View.GONE, badge.getVisibility());
    click(R.id.push_notification);
    push();
    assertEquals(View.VISIBLE, badge.getVisibility());
  }

  /** A GCM message for the app, as Google Play services hands it to the receiver. */
  private void push() {
    // The explicit class sends the broadcast straight to GcmBroadcastReceiver; idling the main
    // looper runs it before the caller's assertions.
    main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
        .setClass(main, GcmBroadcastReceiver.class).putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aNewLanguageIsSentAndTheAppRestartsInIt() {
    Store.User user = seedUser();
    openSettings(user);
    click(R.id.setting_general_btn);
    open(R.id.setting_language, LanguageFragment.class);
    assertFalse("the current language can't be chosen again",
        main.findViewById(R.id.language_english_btn).isEnabled());
    click(R.id.language_korean_btn);
    assertFalse(((CheckBox) main.findViewById(R.id.language_english_btn)).isChecked());
    click(R.id.language_save_btn);
    // Saving finishes the activity; the next started activity is then built to check that it comes
    // up in Korean, both in its configuration and in the application's locale.
    waitFor(() -> main.isFinishing());
    // Korean is stored as language 1.
    assertEquals(1, user.language);
    MainActivity again = Robolectric.buildActivity(MainActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    assertEquals("ko", again.getResources().getConfiguration().locale.getLanguage());
    assertEquals("ko", WelletApplication.getApplication().getLocale());
    assertEquals("the drawer reads Korean", "홈",
        ((TextView) again.findViewById(R.id.drawer_item_home)).getText().toString());
  }

  @Test
  public void newUnitsAreSentAndHomeShowsThem() {
    Store.User user = seedUser();
    measurement(user, System.currentTimeMillis()).weight = 70;
    openSettings(user);
    click(R.id.setting_general_btn);
    open(R.id.setting_unitary_transformation, UnitaryTransformationFragment.class);
    click(R.id.weight_lb);
    click(R.id.length_ft);
    click(R.id.size_inch);
    click(R.id.temperature_fahrenheit);
    click(R.id.unitaty_apply_btn);
    waitFor(() -> current() instanceof HomeFragment);
    // lb, ft, inch, inch and Fahrenheit are stored as 1, 1, 2, 2, 1.
    assertEquals("weight, height, waist, hips, temperature", "11221", "" + user.units.weight
        + user.units.height + user.units.waist + user.units.hips + user.units.temperature);
    View bar = main.findViewById(R.id.home_weight_bar);
    // Home shows the 70 kg measurement as 154.3 lb once it reloads.
    waitFor(() -> "154.3".equals(text(bar, R.id.home_info_bar_value_id)));
    assertEquals("lb", text(bar, R.id.home_info_bar_unit_id));
  }

  /**
   * Reads a text inside a given view, such as one Home info bar.
   */
  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void aWrongDeviceCodeShowsTheNoticeAndARightOneIsKept() {
    Store.User user = seedUser();
    prefs().setString("BLE_DEVICE_ADDR", "00:11:22:33:44:55");
    openSettings(user);
    click(R.id.setting_device_btn);
    open(R.id.setting_device_code_edit_btn, EditDeviceCodeFragment.class);
    // The seeded user's device code is shown for editing.
    assertEquals("DEV1", text(R.id.edit_device_code));
    View notice = main.findViewById(R.id.edit_device_code_notice);
    assertFalse(notice.isShown());
    // A three-letter code brings up the notice and leaves the server's code unchanged.
    type(R.id.edit_device_code, "abc");
    click(R.id.device_code_edit_next_btn);
    waitFor(notice::isShown);
    assertEquals("DEV1", user.device_code);
    type(R.id.edit_device_code, "abcde123456");
    assertFalse("typing hides the notice", notice.isShown());
    click(R.id.device_code_edit_next_btn);
    waitFor(() -> current() instanceof SettingFragment);
    // An eleven-character code is accepted and saved in upper case to the server and to
    // preferences, and the stored BLE address is reset to empty.
    assertEquals("ABCDE123456", user.device_code);
    assertEquals("ABCDE123456", prefs().getString("USER_DEVICE_CODE", null));
    assertEquals("", prefs().getString("BLE_DEVICE_ADDR", null));
    assertEquals("ABCDE123456", text(R.id.setting_device_code));
  }
}
