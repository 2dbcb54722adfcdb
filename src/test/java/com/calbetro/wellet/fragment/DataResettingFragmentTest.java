/*
 * Drives the data-reset screen from Settings against the stub server. With the local-data option
 * unchecked, the reset button starts nothing and leaves the activity running. With it checked, the
 * activity finishes, the cached user and the read history are cleared, and the restart intent is
 * replayed into a new MainActivity. That new Home must still show the seeded 70 kg measurement as
 * 154.3 lb, and Settings must still save, so the units survive without a fresh login.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.database.ReadHistory;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DataResettingFragmentTest extends SettingScreens {

  /**
   * The restart carries no extras (MainActivity.onCreate threw on getIntent().getExtras()), and
   * the units, which only login loads, stay: Home shows lb and Save in Settings works.
   */
  @Test
  public void resettingLocalDataRestartsOnAFreshHomeInTheUsersUnits() {
    Store.User user = seedUser();
    // The assertions below read weight unit 1 as pounds: 70 kg times about 2.2046 gives 154.32,
    // which is shown as 154.3.
    user.units.weight = 1;
    measurement(user, System.currentTimeMillis()).weight = 70;
    openSettings(user);
    // The history is keyed by the user sequence as a string, so this same instance can be queried
    // after the reset to prove its rows were removed.
    ReadHistory history = new ReadHistory(WelletApplication.getApplication().getSqlDb(),
        "" + user.user_seq);
    // One entry under this key makes the later count of zero meaningful.
    history.addReadHistory("1700000000000");
    click(R.id.setting_general_btn);
    open(R.id.setting_data_resetting, DataResettingFragment.class);
    click(R.id.data_reset_btn);
    assertNull("nothing without the check", shadowOf(main).getNextStartedActivity());
    assertFalse(main.isFinishing());

    click(R.id.data_reset_local);
    click(R.id.data_reset_btn);
    assertTrue(main.isFinishing());
    assertNull(UserManager.getInstance(main).getUserInfo());
    assertEquals(0, history.getAllEventByDay("1700000000000"));
    Intent restart = shadowOf(main).getNextStartedActivity();
    assertNull(restart.getExtras());
    // The restart intent is handed to a fresh activity, so its onCreate runs with the extras that
    // the reset left empty.
    main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    waitFor(() -> current() instanceof HomeFragment);
    View bar = main.findViewById(R.id.home_weight_bar);
    waitFor(() -> "154.3".equals(
        ((TextView) bar.findViewById(R.id.home_info_bar_value_id)).getText().toString()));
    assertEquals("lb",
        ((TextView) bar.findViewById(R.id.home_info_bar_unit_id)).getText().toString());

    // Drawer index 5 opens Settings, as the wait below confirms; saving there needs the units
    // still held after the reset.
    main.onNavigationDrawerItemSelected(5);
    waitFor(() -> current() instanceof SettingFragment);
    click(R.id.setting_save_btn);
    assertEquals("Successful!", notice().getMessage());
  }
}
