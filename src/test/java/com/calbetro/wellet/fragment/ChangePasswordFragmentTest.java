/*
 * Robolectric tests of the account settings screen and its change-password step against the stub
 * server's store. The tests check the password, account and data kept in the store after each
 * action, and also the notices, popups and progress shown in the app. The helpers open the account
 * screen from settings, and fill the three password fields before pressing next.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.views.HomeUserInfo;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;

public class ChangePasswordFragmentTest extends SettingScreens {

  private void openAccount(Store.User user) {
    openSettings(user);
    open(R.id.setting_userinfo_account_area, ChangePasswordFragment.class);
    // The account screen must show the seeded user's email before any test goes on.
    assertEquals(user.user_email, text(R.id.setting_user_email));
  }

  private void changePassword(String current, String next, String again) {
    type(R.id.change_pwd_old, current);
    type(R.id.change_pwd_new, next);
    type(R.id.change_pwd_new_confirm, again);
    click(R.id.setting_change_password_next_btn);
  }

  @Test
  public void aWrongCurrentPasswordShowsTheNoticeAndTheRightOneChangesIt() {
    Store.User user = seedUser();
    openAccount(user);
    open(R.id.setting_change_password_btn, ChangePasswordFragmentStep1.class);
    View notice = main.findViewById(R.id.change_pwd_notice);
    changePassword("wrong", "newpass", "newpass");
    // The notice appears only after the server turns down the wrong current password, so the test
    // waits for it.
    waitFor(notice::isShown);
    assertEquals(main.getString(R.string.setting_account_notice_password_title),
        text(R.id.change_pwd_notice));
    // The refused attempt leaves the stored password at the seed's "secret1".
    assertEquals("secret1", user.password);
    changePassword("secret1", "newpass", "newpass");
    // A successful change returns to the account screen.
    waitFor(() -> current() instanceof ChangePasswordFragment);
    assertEquals("newpass", user.password);
  }

  @Test
  public void incompletePasswordsAreRefusedBeforeTheServer() {
    Store.User user = seedUser();
    openAccount(user);
    open(R.id.setting_change_password_btn, ChangePasswordFragmentStep1.class);
    String[][] cases = {{"", "a", "a", "Old password is empty."},
        {"secret1", "", "a", "New password is empty."},
        {"secret1", "a", "", "Please confirm new password."},
        {"secret1", "a", "b", "New password is not matching."}};
    // The cases run in order on the same screen; each lacks one entry and expects its own notice,
    // checked before any request is sent.
    for (String[] c : cases) {
      changePassword(c[0], c[1], c[2]);
      assertEquals(c[3], text(R.id.change_pwd_notice));
    }
    // Waits on a condition that is already true; the checks below then show that no case changed
    // the stored password or left the first step.
    waitFor(() -> true);
    assertEquals("secret1", user.password);
    assertTrue(current() instanceof ChangePasswordFragmentStep1);
  }

  @Test
  public void deletingTheAccountGoesBackToLoginAndTheAccountIsGone() {
    Store.User user = seedUser();
    // The flag is set to true first, so that reading it back as false proves deletion wrote false:
    // a removed key would read as the default true and fail the check.
    prefs().setBoolean("AUTO_LOGIN", true);
    openAccount(user);
    click(R.id.setting_unsubscribe_btn);
    confirm();
    waitFor(main::isFinishing);
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    assertNull(server.store.user(user.user_seq));
    assertFalse(prefs().getBoolean("AUTO_LOGIN", true));
  }

  @Test
  public void aFailedResetOrDeletionShowsTheErrorAndHidesTheProgress() {
    Store.User user = seedUser();
    openAccount(user);
    // Both server calls throw, which makes the reset and the deletion fail.
    answer("/user/initdata", call -> { throw new IllegalStateException("down"); });
    answer("/user/deleteaccount", call -> { throw new IllegalStateException("down"); });
    click(R.id.setting_data_reset_btn);
    confirm();
    waitFor(() -> "Error".equals(latestMessage()));
    waitForNoProgress(main);
    // Closes the error popup before trying the second action.
    confirm();
    click(R.id.setting_unsubscribe_btn);
    confirm();
    waitFor(() -> "Error".equals(latestMessage()));
    waitForNoProgress(main);
    // A failed deletion leaves the activity open rather than going back to login.
    assertFalse(main.isFinishing());
  }

  @Test
  public void resettingServerDataDeletesTheUsersMeasurementsAndHomeShowsNone() {
    Store.User user = seedUser();
    measurement(user, System.currentTimeMillis()).weight = 70;
    openAccount(user);
    // Waits until the measurement is loaded, so the reset clears data the app already holds.
    waitFor(() -> UserManager.getInstance(main).getMeasurementInfo() != null);
    click(R.id.setting_data_reset_btn);
    confirm();
    String done = main.getString(R.string.setting_reset_user_data_ok_message);
    waitFor(() -> done.equals(latestMessage()));
    assertTrue(server.store.measurementsOf(user.user_seq).isEmpty());
    main.onNavigationDrawerItemSelected(0);
    waitFor(() -> current() instanceof HomeFragment);
    // After the reset, Home's weight bar shows the no-value text instead of 70.
    assertEquals(main.getString(R.string.home_info_no_value),
        ((HomeUserInfo) main.findViewById(R.id.home_weight_bar)).getValue().getText());
  }
}
