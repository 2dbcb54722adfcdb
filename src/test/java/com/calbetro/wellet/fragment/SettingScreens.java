package com.calbetro.wellet.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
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
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Base of the settings tests: Settings opened from the drawer of a logged-in MainActivity. */
abstract class SettingScreens extends AppTest {

  protected MainActivity main;

  protected static SharedPreferencesHelper prefs() {
    return WelletApplication.getApplication().getSharedPreferencesHelper();
  }

  /** Leaves what a login leaves (user, device code, units), lets Home load, opens Settings. */
  protected void openSettings(Store.User user) {
    prefs().setLong("USER_SEQ", user.user_seq);
    prefs().setString("USER_DEVICE_CODE", user.device_code);
    UserManager.getInstance(WelletApplication.getApplication()).setUserUnit(
        new Gson().fromJson(new Gson().toJson(user.units), UnitEntity.UnitSet.class));
    main = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra(LoginActivity.NEW_RECORD, false)).setup().get();
    waitFor(() -> UserManager.getInstance(main).getUserInfo() != null
        && UserManager.getInstance(main).getUserBodyInfo() != null);
    waitForNoProgress(main);
    main.onNavigationDrawerItemSelected(5);
    waitFor(() -> current() instanceof SettingFragment);
  }

  /** The screen in {@code R.id.container}. */
  protected Fragment current() {
    return main.getFragmentManager().findFragmentById(R.id.container);
  }

  protected void click(int id) {
    main.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the view and waits for the screen it opens. */
  protected void open(int id, Class<? extends Fragment> screen) {
    click(id);
    waitFor(() -> screen.isInstance(current()));
  }

  protected String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  protected void type(int id, String text) {
    ((EditText) main.findViewById(id)).setText(text);
  }

  protected Dialog dialog(String tag) {
    shadowOf(Looper.getMainLooper()).idle();
    return ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
  }

  /** The latest dialog BaseFragment.showDialog put up, once one is up (the clock runs till then). */
  protected ShadowAlertDialog notice() {
    waitFor(() -> {
      if (main.getFragmentManager().findFragmentByTag("NoticeDialogTag") != null) {
        return true;
      }
      advance(Duration.ofMillis(100));
      return false;
    });
    return shadowOf((AlertDialog) dialog("NoticeDialogTag"));
  }

  /** The message of the latest dialog if it is a SimpleMessageDialog(OK), else null. */
  protected static String latestMessage() {
    Dialog latest = ShadowDialog.getLatestDialog();
    TextView message = latest == null ? null : (TextView) latest.findViewById(R.id.tv_mess);
    return message == null ? null : message.getText().toString();
  }

  protected static void confirm() {
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
  }
}
