/*
 * Covers the forgot-password screen reached from login. A known email, even padded with spaces,
 * makes the stub server change the stored password, and the screen swaps its input area for a
 * result area whose OK button returns to login. A blank email raises a dialog asking for one, and
 * an unknown address shows the inline notice and stays on the screen. The helpers find views
 * through whichever fragment is currently in the container, so each lookup follows screen changes.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.welletbluetooth.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue #3: "Forgot your password?" asks the server to mail a temporary password. */
public class ForgotPasswordTest extends AppTest {

  private LoginActivity login;

  @Before
  public void openForgotPassword() {
    // setup brings the activity to resume, but the login fragment may appear later, hence the
    // wait.
    login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    waitFor(() -> screen() instanceof LoginFragment);
    find(R.id.login_txv_forgot_password).performClick();
    waitFor(() -> screen() instanceof ForgotPasswordFragment);
  }

  @Test
  public void aKnownEmailGetsATemporaryPasswordAndOkGoesBack() {
    Store.User user = seedUser();
    // The spaces around the address check that it is trimmed before sending.
    send(" " + user.user_email + " ");
    waitFor(() -> find(R.id.forgot_pw_result_area).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, find(R.id.forgot_pw_input_area).getVisibility());
    assertEquals("OK", text(R.id.forgot_pw_submit_btn));
    // The stored password no longer matches the seed's secret1, so the server issued a new one.
    assertNotEquals("secret1", server.store.userByEmail(user.user_email).password);
    find(R.id.forgot_pw_submit_btn).performClick();
    waitFor(() -> screen() instanceof LoginFragment);
  }

  @Test
  public void anUnknownEmailShowsTheNoticeAndAnEmptyOneAsksForAnEmail() {
    send("   ");
    // The blank check shows its dialog without a request, so idling the main looper is enough for
    // it to appear.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Please input email.", shadowOf(dialog).getMessage().toString());
    dialog.dismiss();
    // A blank entry leaves the unknown-email notice hidden.
    assertEquals(View.GONE, find(R.id.reset_password_inform).getVisibility());

    send("nobody@example.com");
    waitFor(() -> find(R.id.reset_password_inform).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, find(R.id.forgot_pw_result_area).getVisibility());
    assertNotEquals("OK", text(R.id.forgot_pw_submit_btn));
    assertTrue(screen() instanceof ForgotPasswordFragment);
  }

  private Fragment screen() {
    // The login activity hosts each screen in R.id.container.
    return login.getFragmentManager().findFragmentById(R.id.container);
  }

  private View find(int id) {
    return screen().getView().findViewById(id);
  }

  private String text(int id) {
    return ((TextView) find(id)).getText().toString();
  }

  private void send(String email) {
    ((EditText) find(R.id.reset_password_by_mail)).setText(email);
    find(R.id.forgot_pw_submit_btn).performClick();
  }
}
