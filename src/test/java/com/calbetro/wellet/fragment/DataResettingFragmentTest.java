package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
   * The slip of issue #7: the restart carries no extras, and MainActivity.onCreate threw on
   * getIntent().getExtras().
   */
  @Test
  public void resettingLocalDataRestartsOnAFreshHome() {
    Store.User user = seedUser();
    openSettings(user);
    ReadHistory history = new ReadHistory(WelletApplication.getApplication().getSqlDb(),
        "" + user.user_seq);
    history.addReadHistory("1700000000000");
    click(R.id.setting_general_btn);
    open(R.id.setting_data_resetting, DataResettingFragment.class);
    click(R.id.data_reset_btn);
    assertNull("nothing without the check", shadowOf(main).getNextStartedActivity());
    assertFalse(main.isFinishing());

    click(R.id.data_reset_local);
    click(R.id.data_reset_btn);
    assertTrue(main.isFinishing());
    assertNull(UserManager.getInstance(main).getUserUnit());
    assertNull(UserManager.getInstance(main).getUserInfo());
    assertEquals(0, history.getAllEventByDay("1700000000000"));
    Intent restart = shadowOf(main).getNextStartedActivity();
    assertNull(restart.getExtras());
    main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    waitFor(() -> current() instanceof HomeFragment);
  }
}
