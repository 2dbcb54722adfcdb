/*
 * Robolectric tests of the five-step sign-up that starts on the login screen. The tests cover the
 * agreements and account details, a photo taken from the gallery or the camera and uploaded, name,
 * gender and birthday, body measures in chosen units, and a final summary whose confirmation
 * registers the user in the stub store. Each step keeps its entries in the fragment's argument
 * Bundle, so tests can open a single step with prepared args and read those args back. The helpers
 * always act on the fragment in the login activity's container, and they idle the main looper
 * after each click so posted work and dialogs take effect.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.fragment.dialog.DatePickerFragment;
import com.calbetro.welletbluetooth.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Issue #3: creating an account in five steps, from the login screen's "Create an account". */
public class CreateUserTest extends AppTest {

  /**
   * The four agreement checkboxes, in the order fillStep1 ticks them.
   */
  private static final int[] AGREEMENTS = {R.id.create_term_checkbox, R.id.create_policy_checkbox,
      R.id.create_personal_checkbox, R.id.create_sensitive_checkbox};

  /**
   * Set anew before each test; every helper finds views and dialogs through it.
   */
  private LoginActivity login;

  @Before
  public void openLogin() {
    // setup() runs the activity through to resumed, and the login screen is then awaited inside
    // the container.
    login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    waitFor(() -> screen() instanceof LoginFragment);
  }

  @Test
  public void aNewUserSignsUpInFiveStepsAndThenLogsIn() throws IOException {
    click(R.id.login_btn_create);
    waitFor(() -> screen() instanceof CreateUserFragmentStep1);
    // Waits until the agreement texts have been filled in before the terms are measured.
    waitFor(() -> text(R.id.create_sensitive_content_value).startsWith("Collection of sensitive"));
    assertTrue(text(R.id.create_term_content_value).startsWith("Terms of use"));
    View terms = find(R.id.create_term_content_scroll);
    // The terms start collapsed at zero height and open to their content's full height after a
    // second of animation.
    assertEquals(0, terms.getHeight());
    click(R.id.create_term_click);
    advance(Duration.ofSeconds(1));
    assertTrue("the terms open", terms.getHeight() > 0);
    assertEquals(find(R.id.create_term_content_value).getHeight(), terms.getHeight());
    // Four ticks the agreements to all four checkboxes.
    fillStep1("lee@example.com", "Moon&Star5", "Moon&Star5", "dev9", 4);
    click(R.id.create_step1_next_btn);
    waitFor(() -> screen() instanceof CreateUserFragmentStep2);

    // Written before picking, so the returned URI points at a real red image.
    File picture = picture(new File(login.getCacheDir(), "me.png"));
    Drawable before = ((ImageView) find(R.id.create_user_photo)).getDrawable();
    Intent gallery = choosePhoto(0);
    // The app starts a chooser, and the gallery intent is wrapped in its EXTRA_INTENT.
    assertEquals(Intent.ACTION_GET_CONTENT,
        ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    shadowOf(login).receiveResult(gallery, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(picture)));
    String link = awaitPhoto(R.id.create_user_photo, before);
    click(R.id.create_step2_next_btn);

    waitFor(() -> screen() instanceof CreateUserFragmentStep3);
    type(R.id.create_name, "Lee Min");
    type(R.id.create_nick_name, "minnie");
    click(R.id.create_gender_woman_segment_id);
    click(R.id.create_birthday);
    // The date picker is shown under the same fragment tag as the progress dialog.
    DatePickerDialog date = (DatePickerDialog) ((DatePickerFragment) login.getFragmentManager()
        .findFragmentByTag(BaseFragment.PROGRESS_DIALOG_TAG)).getDialog();
    // DatePicker months count from zero, so 2 is March; step 3 shows it as "1985/03/7" and the
    // summary later shows it as "1985/3/7".
    date.updateDate(1985, 2, 7);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1985/03/7", text(R.id.create_birthday));
    click(R.id.create_step3_next_btn);

    waitFor(() -> screen() instanceof CreateUserFragmentStep4);
    // Unit index 1 on the weight picker is lb, on the height picker ft, and on the shared
    // waist-and-hips picker inch; -1 keeps the current setting.
    pick(R.id.create_physical_weight_value, 154.3f, 1);
    pick(R.id.create_physical_height_unit, 5.8f, 1);
    pick(R.id.create_physical_unit, -1, 1);
    pick(R.id.create_physical_waist_value, 31.5f, -1);
    pick(R.id.create_physical_hips_value, 37.4f, -1);
    assertEquals("lb ft inch", text(R.id.create_physical_weight_unit) + " "
        + text(R.id.create_physical_height_unit) + " " + text(R.id.create_physical_unit));
    click(R.id.create_step4_next_btn);

    waitFor(() -> screen() instanceof CreateUserFragmentStep5);
    assertEquals("Lee Min minnie 1985/3/7 female 154.3 lb 5.8 ft 31.5 inch 37.4 inch",
        String.join(" ", text(R.id.create_user_info_name), text(R.id.create_user_info_nick_name),
            text(R.id.create_user_info_birth), text(R.id.create_user_info_gender),
            text(R.id.create_user_info_weight), text(R.id.create_user_info_height),
            text(R.id.create_user_info_waist), text(R.id.create_user_info_hips)));
    awaitPhoto(R.id.create_step5_profile_image, before);
    click(R.id.create_step5_next_btn);
    // The success popup must be confirmed with OK before the app returns to login.
    assertEquals(login.getString(R.string.create_success_title), popup(true));

    Store.User user = server.store.userByEmail("lee@example.com");
    // The store keeps gender as "f", the birthday as yyyyMMdd, and the device code upper-cased
    // from "dev9".
    assertEquals("Lee Min/minnie/f/19850307/DEV9/" + link, user.user_name + "/"
        + user.user_nickname + "/" + user.user_gender + "/" + user.user_birthday + "/"
        + user.device_code + "/" + user.user_picture_url);
    // Sizes reach the store in metric: 154.3 lb times 0.4536 is about 70.0 kg, 5.8 ft times 30.48
    // is about 176.8 cm, and 31.5 and 37.4 inch times 2.54 are about 80.0 and 95.0 cm.
    assertEquals(70.0, user.body.user_weight, 0.1);
    assertEquals(176.8, user.body.user_height, 0.1);
    assertEquals(80.0, user.body.user_waist, 0.1);
    assertEquals(95.0, user.body.user_hip, 0.1);
    assertEquals("1 1 2 2", user.units.weight + " " + user.units.height + " "
        + user.units.waist + " " + user.units.hips);

    waitFor(() -> screen() instanceof LoginFragment);
    // Drops the activities started earlier, such as the chooser, so the next started activity is
    // the one that login opens.
    shadowOf(login).clearNextStartedActivities();
    type(R.id.login_form_email_id, "lee@example.com");
    type(R.id.login_form_password_id, "Moon&Star5");
    click(R.id.login_btn_login_id);
    waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
    assertEquals(MainActivity.class.getName(),
        shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    assertEquals(user.user_seq, WelletApplication.getApplication().getSharedPreferencesHelper()
        .getLong("USER_SEQ", 0));
  }

  @Test
  public void aCameraPhotoIsUploadedAndShown() throws IOException {
    // Step 2 is opened directly with empty args, skipping step 1.
    open(new CreateUserFragmentStep2(), new Bundle());
    Drawable before = ((ImageView) find(R.id.create_user_photo)).getDrawable();
    Intent camera = choosePhoto(1);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The camera is told to write to a content URI under the MediaStore authority.
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("content", output.getScheme());
    assertEquals(MediaStore.AUTHORITY, output.getAuthority());
    // The camera result carries no data, so the test first writes the image to the app's own file
    // URI.
    picture(new File(WelletApplication.getApplication().getFileUri().getPath()));
    shadowOf(login).receiveResult(camera, Activity.RESULT_OK, null);
    assertTrue(awaitPhoto(R.id.create_user_photo, before).startsWith(server.url() + "/images/"));
  }

  @Test
  public void stepOneStopsAtTheFirstMissingOrWrongEntry() {
    CreateUserFragmentStep1 step1 = open(new CreateUserFragmentStep1(), new Bundle());
    String enter = login.getString(R.string.create_enter_content_dialog_title);
    // Each call enters one missing or wrong value, and the refusals run in the order the checks
    // do: email, email format, confirmation, device code, then agreements.
    fillStep1("", "pw1", "pw1", "DEV1", 4);
    assertEquals(enter, next(R.id.create_step1_next_btn));
    fillStep1("lee@example", "pw1", "pw1", "DEV1", 4);
    assertEquals("Email Format is not correct", next(R.id.create_step1_next_btn));
    fillStep1("lee@example.com", "pw1", "", "DEV1", 4);
    assertEquals(enter, next(R.id.create_step1_next_btn));
    fillStep1("lee@example.com", "pw1", "pw2", "DEV1", 4);
    assertEquals("Confirm password is not match.", next(R.id.create_step1_next_btn));
    fillStep1("lee@example.com", "pw1", "pw1", "", 4);
    assertEquals(enter, next(R.id.create_step1_next_btn));
    // Three leaves the fourth agreement unticked.
    fillStep1("lee@example.com", "pw1", "pw1", "DEV1", 3);
    assertEquals(login.getString(R.string.create_please_read_title),
        next(R.id.create_step1_next_btn));
    assertEquals(step1, screen());
  }

  @Test
  public void aTakenEmailIsFlaggedWhenLeavingTheFieldAndStopsNext() {
    Store.User taken = seedUser();
    // The seeded user's email is changed to the one that step 1 will type.
    taken.user_email = "kim+wellet@example.com";
    CreateUserFragmentStep1 step1 = open(new CreateUserFragmentStep1(), new Bundle());
    TextView error = (TextView) find(R.id.error_message);
    fillStep1(taken.user_email, "pw1", "pw1", "DEV1", 4);
    // Focus moves onto the email field and then away from it, which triggers the email check.
    find(R.id.create_user_name).requestFocus();
    find(R.id.create_password).requestFocus();
    waitFor(() -> error.getVisibility() == View.VISIBLE);
    assertEquals(login.getString(R.string.create_mail_notice_1_title), error.getText().toString());
    click(R.id.create_step1_next_btn);
    assertEquals("Email address is already in use", popup(false));
    assertEquals(step1, screen());
  }

  @Test
  public void aScaleAtItsUserLimitOffersDeviceManagement() {
    // After four seeded users, the fifth sign-up on "dev1" is refused.
    for (int i = 0; i < 4; i++) {
      seedUser();
    }
    open(new CreateUserFragmentStep1(), new Bundle());
    fillStep1("fifth@example.com", "pw1", "pw1", "dev1", 4);
    click(R.id.create_step1_next_btn);
    assertEquals(login.getString(R.string.create_account_fail_content_title), popup(true));
    waitFor(() -> screen() instanceof DeviceManagementFragment);
    // The device code is stored upper-cased before device management opens.
    assertEquals("DEV1", WelletApplication.getApplication().getSharedPreferencesHelper()
        .getString("USER_DEVICE_CODE", null));
  }

  @Test
  public void stepsThreeAndFourRefuseAnEmptyField() {
    String enter = login.getString(R.string.create_enter_content_dialog_title);
    Bundle args = new Bundle();
    // The same Bundle object stays the fragment's arguments, so keys put into it later are seen by
    // the open step.
    CreateUserFragmentStep3 step3 = open(new CreateUserFragmentStep3(), args);
    type(R.id.create_name, "Lee");
    type(R.id.create_nick_name, "lee");
    assertEquals("no birthday", enter, next(R.id.create_step3_next_btn));
    // Once the birthday is added the nickname is cleared, so step 3 still has one field empty.
    type(R.id.create_nick_name, "");
    args.putInt("CREATE_BIRTH_YEAR", 1990);
    // Month 0 is January, since months count from zero as in the date picker.
    args.putInt("CREATE_BIRTH_MONTH", 0);
    args.putInt("CREATE_BIRTH_DATE", 1);
    assertEquals(enter, next(R.id.create_step3_next_btn));
    assertEquals(step3, screen());

    args.putFloat("CREATE_WEIGHT", 70);
    args.putFloat("CREATE_HEIGHT", 170);
    args.putFloat("CREATE_WAIST", 80);
    // Weight, height and waist are given but hips are not, so step 4 refuses.
    CreateUserFragmentStep4 step4 = open(new CreateUserFragmentStep4(), args);
    assertEquals("no hips", enter, next(R.id.create_step4_next_btn));
    assertEquals(step4, screen());
  }

  /** The slip the issue names: reopening a picker after ft or inch reset its unit to cm. */
  @Test
  public void reopenedPickersKeepTheChosenUnit() {
    Bundle args = new Bundle();
    open(new CreateUserFragmentStep4(), args);
    // Height unit index 2 is inch here, and the shared picker's index 1 is inch for waist and
    // hips.
    pick(R.id.create_physical_height_value, 70.5f, 2);
    pick(R.id.create_physical_unit, -1, 1);
    pick(R.id.create_physical_weight_value, 160.2f, 1);
    // Each unit picker is reopened and confirmed without changes; the chosen units must hold.
    pick(R.id.create_physical_height_unit, -1, -1);
    pick(R.id.create_physical_unit, -1, -1);
    pick(R.id.create_physical_weight_unit, -1, -1);
    assertEquals("70.5 inch inch 160.2 lb", text(R.id.create_physical_height_value) + " "
        + text(R.id.create_physical_height_unit) + " " + text(R.id.create_physical_unit) + " "
        + text(R.id.create_physical_weight_value) + " " + text(R.id.create_physical_weight_unit));
    assertEquals("inch inch inch lb", args.getString("CREATE_HEIGHT_UNIT") + " "
        + args.getString("CREATE_WAIST_UNIT") + " " + args.getString("CREATE_HIPS_UNIT") + " "
        + args.getString("CREATE_WEIGHT_UNIT"));
    // Switching height to ft and reopening it keeps ft and the value 5.9.
    pick(R.id.create_physical_height_value, 5.9f, 1);
    pick(R.id.create_physical_height_value, -1, -1);
    assertEquals("ft", args.getString("CREATE_HEIGHT_UNIT"));
    assertEquals(5.9f, args.getFloat("CREATE_HEIGHT"), 0.001);
  }

  @Test
  public void registeringAnEmailTakenSinceStepOneIsRefused() {
    Store.User taken = seedUser();
    Bundle args = new Bundle();
    // The taken email is placed in args as though step 1 had accepted it before the account
    // existed.
    args.putString("CREATE_USER_NAME", taken.user_email);
    args.putString("CREATE_PASSWORD", "other");
    args.putString("CREATE_DEVICE_CODE", "DEV2");
    args.putString("CREATE_NAME", "Park");
    args.putString("CREATE_NICKNAME", "park");
    open(new CreateUserFragmentStep5(), args);
    int users = server.store.users.size();
    click(R.id.create_step5_next_btn);
    assertEquals(login.getString(R.string.create_mail_notice_1_title), popup(false));
    // The user count and the taken user's password stay unchanged.
    assertEquals(users, server.store.users.size());
    assertEquals("secret1", server.store.userByEmail(taken.user_email).password);
  }

  private Fragment screen() {
    return login.getFragmentManager().findFragmentById(R.id.container);
  }

  private View find(int id) {
    return screen().getView().findViewById(id);
  }

  private String text(int id) {
    return ((TextView) find(id)).getText().toString();
  }

  private void type(int id, String text) {
    ((EditText) find(id)).setText(text);
  }

  private void click(int id) {
    // Idling the main looper runs the work the click posted, such as showing dialogs or changing
    // fragments.
    find(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private <T extends BaseFragment> T open(T fragment, Bundle args) {
    fragment.setArguments(args);
    // Level 2 is set on each fragment opened directly, before it is placed in the container.
    fragment.setFragmentLevel(2);
    BaseFragment.setFragment(login, fragment);
    waitFor(() -> screen() == fragment);
    return fragment;
  }

  private void fillStep1(String email, String password, String confirm, String code, int agreed) {
    type(R.id.create_user_name, email);
    type(R.id.create_password, password);
    type(R.id.create_confirm_password, confirm);
    type(R.id.create_device_code, code);
    for (int i = 0; i < AGREEMENTS.length; i++) {
      ((android.widget.CheckBox) find(AGREEMENTS[i])).setChecked(i < agreed);
    }
  }

  /** Clicks a Next button that must stop, and returns the message it shows. */
  private String next(int id) {
    click(id);
    return popup(false);
  }

  /** The message of the dialog now showing; closes it with OK when asked, else dismisses it. */
  private static String popup(boolean ok) {
    // Waits for an alert that is showing, not only one that was created.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String message = shadowOf(dialog).getMessage().toString();
    if (ok) {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    } else {
      // Dismissing leaves the screen as it was, whereas OK also runs the dialog's action.
      dialog.dismiss();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return message;
  }

  /** Opens a UserInfoPicker, sets its digits (value < 0 leaves them) and unit (unit < 0 leaves it), OK. */
  private void pick(int id, float value, int unit) {
    click(id);
    Dialog picker = ((android.app.DialogFragment) login.getFragmentManager()
        .findFragmentByTag(BaseFragment.PROGRESS_DIALOG_TAG)).getDialog();
    if (value >= 0) {
      // Works in tenths to split the value into digits: 154.3 becomes 1543, which gives hundreds
      // 1, tens 5, units 4 and 3 after the dot; rounding absorbs float error such as 1542.9999,
      // and values from 1000 up do not fit.
      int tenths = Math.round(value * 10);
      ((NumberPicker) picker.findViewById(R.id.picker_value_before_dot_hundreds)).setValue(tenths / 1000);
      ((NumberPicker) picker.findViewById(R.id.picker_value_before_dot_dozens)).setValue(tenths / 100 % 10);
      ((NumberPicker) picker.findViewById(R.id.picker_value_before_dot_unit)).setValue(tenths / 10 % 10);
      ((NumberPicker) picker.findViewById(R.id.picker_value_after_dot)).setValue(tenths % 10);
    }
    if (unit >= 0) {
      ((NumberPicker) picker.findViewById(R.id.picker_value_unit)).setValue(unit);
    }
    picker.findViewById(R.id.picker_ok_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static File picture(File file) throws IOException {
    // A 20 by 20 red PNG, so the shown image can be told apart from the default by its centre
    // pixel.
    Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** Taps "choose photo", then the chooser's item; returns the intent the app started. */
  private Intent choosePhoto(int item) {
    click(R.id.create_choose_photo);
    // Item 0 of the chooser is the gallery and item 1 the camera.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    return shadowOf(login).getNextStartedActivity();
  }

  /** Waits for the upload's link and for the picture to replace the default one; returns the link. */
  private String awaitPhoto(int imageId, Drawable before) {
    ImageView image = (ImageView) find(imageId);
    // Needs both the link saved in args and a new drawable, since the upload and the display can
    // finish at different times.
    await(() -> screen().getArguments().getString("CREATE_PHOTO_LINK") != null
        && image.getDrawable() != before);
    Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
    assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    return screen().getArguments().getString("CREATE_PHOTO_LINK");
  }

  /** Like waitFor, with room for the upload's background thread (30 s). */
  private static void await(BooleanSupplier condition) {
    // Up to three waitFor rounds; the first two timeouts are swallowed and the third is rethrown,
    // and the loop stops as soon as the condition holds.
    for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
      try {
        waitFor(condition);
      } catch (AssertionError e) {
        if (i == 2) {
          throw e;
        }
      }
    }
  }
}
