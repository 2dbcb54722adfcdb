/*
 * Exercises device management: opening it starts a countdown that polls the stub server. A
 * measurement from the user's scale, uploaded after opening, lets the flow through to device data
 * management, where members can be deleted and the device removed. Each user gets its own device
 * code because the store outlives each test. Assertions read the countdown text, notice messages
 * and the server store.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.stub.server.Reply;
import com.calbetro.stub.server.Store;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceManagementFragmentTest extends SettingScreens {

  /** Five seconds of the countdown, then a moment for the poll it sends to be answered. */
  private void tick() {
    // Each tick lowers the countdown by five seconds; the real-time wait after it lets the poll's
    // reply come back and be handled.
    advance(Duration.ofSeconds(5));
    // Measured in real milliseconds, so the wait lasts 300 ms however far the scheduler's clock
    // was moved.
    long end = System.currentTimeMillis() + 300;
    waitFor(() -> System.currentTimeMillis() > end);
  }

  /** A user on a scale of its own, as the store outlives each test. */
  private static Store.User scaleUser() {
    Store.User user = seedUser();
    // The suffix from user_seq keeps the code unique, so members and measurements from other tests
    // never share this scale.
    user.device_code = "SCALE" + user.user_seq;
    return user;
  }

  private void openDeviceManagement(Store.User user) {
    openSettings(user);
    click(R.id.setting_device_btn);
    open(R.id.setting_device_manager, DeviceManagementFragment.class);
  }

  /** Waits for the scale: a measurement of the device uploaded after the screen opened. */
  private void authenticate(Store.User user) {
    openDeviceManagement(user);
    // Stamped one second ahead so it counts as uploaded after the screen opened; the drawer test
    // shows that an older one must not pass.
    measurement(user, System.currentTimeMillis() + 1_000);
    tick();
    waitFor(() -> current() instanceof DeviceDataManagementFragment);
  }

  @Test
  public void theScaleOpensMemberManagementWhereAMemberIsDeleted() {
    Store.User user = scaleUser();
    Store.User member = seedUser();
    member.device_code = user.device_code;
    // Seeded on another device, so the member list must filter by device code and show just the
    // one member.
    seedUser(); // on another scale (DEV1)
    authenticate(user);
    open(R.id.member_management, DeviceMemberManagementFragment.class);
    ListView list = main.findViewById(R.id.device_member_managerment_listview);
    waitFor(() -> list.getChildCount() > 0);
    // The adapter lists the device's members other than the logged-in user.
    assertEquals("the device's other members", 1, list.getAdapter().getCount());
    assertEquals("Kim(kimmy, M)", ((TextView) list.getChildAt(0)
        .findViewById(R.id.device_member_name_textview)).getText().toString());
    list.getChildAt(0).findViewById(R.id.device_member_delete_button).performClick();
    confirm();
    waitFor(() -> list.getAdapter().getCount() == 0);
    assertNull(server.store.user(member.user_seq));
    assertNotNull(server.store.user(user.user_seq));
  }

  @Test
  public void twoMembersDeletedBeforeTheFirstAnswerBothGo() {
    Store.User user = scaleUser();
    Store.User first = seedUser();
    Store.User second = seedUser();
    first.device_code = second.device_code = user.device_code;
    authenticate(user);
    open(R.id.member_management, DeviceMemberManagementFragment.class);
    ListView list = main.findViewById(R.id.device_member_managerment_listview);
    waitFor(() -> list.getChildCount() > 1);
    list.getChildAt(0).findViewById(R.id.device_member_delete_button).performClick();
    confirm();
    // Spins for up to five real seconds until the store drops the first member, so the second
    // delete is sent while the first answer may still be unhandled.
    long end = System.currentTimeMillis() + 5_000; // the first is answered, not yet handled
    while (server.store.user(first.user_seq) != null && System.currentTimeMillis() < end) {
      Thread.yield();
    }
    // Row 1 is pressed because the first row's removal has not yet reached the list.
    list.getChildAt(1).findViewById(R.id.device_member_delete_button).performClick();
    confirm();
    waitFor(() -> list.getAdapter().getCount() == 0);
    assertNull(server.store.user(second.user_seq));
  }

  @Test
  public void aMemberListThatCannotComeShowsAnErrorAndNoProgress() {
    authenticate(scaleUser());
    // The member-list endpoint now throws, so the request fails instead of returning data.
    answer("/device/getUserLoginList", call -> {
      throw new IllegalStateException("down");
    });
    open(R.id.member_management, DeviceMemberManagementFragment.class);
    waitFor(() -> "Error".equals(latestMessage()));
    waitForNoProgress(main);
  }

  @Test
  public void deletingTheDeviceDropsItsRoomReadings() {
    Store.User user = scaleUser();
    Store.Environment reading = new Store.Environment();
    reading.device_code = user.device_code;
    // Added under the store's lock, so a request answered at the same moment never sees the list
    // mid-change.
    synchronized (server.store) {
      server.store.environments.add(reading);
    }
    authenticate(user);
    click(R.id.delete_device);
    confirm();
    String done = main.getString(R.string.device_delete_temp_hum_message_success);
    waitFor(() -> done.equals(latestMessage()));
    assertFalse(server.store.environments.contains(reading));

    // A refusal and a failure on the way are no success.
    answer("/device/deleteDevice", call -> Reply.of("404"));
    click(R.id.delete_device);
    confirm();
    waitFor(() -> "Error".equals(latestMessage()));
    answer("/device/deleteDevice", call -> {
      throw new IllegalStateException("down");
    });
    click(R.id.delete_device);
    confirm();
    waitFor(() -> "Error".equals(latestMessage()));
  }

  @Test
  public void noScaleInTwoMinutesShowsTheFailureAndGoesBack() {
    openDeviceManagement(scaleUser());
    // The count starts at 119 s; 23 ticks of 5 s bring it to 4 s, and one more crosses zero, which
    // raises the failure notice.
    assertEquals("119s", text(R.id.tvSecondCountDown));
    for (int i = 0; i < 23; i++) {
      tick();
    }
    assertEquals("4s", text(R.id.tvSecondCountDown));
    assertNull(latestMessage());
    tick();
    assertEquals(main.getString(R.string.device_authentication_failed_message), latestMessage());
    confirm();
    waitFor(() -> current() instanceof SettingFragment);
  }

  @Test
  public void leavingThroughTheDrawerEndsTheWaitAndAnOldMeasurementDoesNotPassTheNext() {
    Store.User user = scaleUser();
    SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
    gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    // A measurement a minute old, with registered_moment in GMT as yyyyMMddHHmmss, must not count
    // as the scale answering once the screen opens.
    measurement(user, System.currentTimeMillis() - 60_000).registered_moment =
        gmt.format(new Date(System.currentTimeMillis() - 60_000));
    openDeviceManagement(user);
    // Drawer index 0 goes to Home; 125 s later, past the 119 s countdown, no failure notice may
    // appear.
    main.onNavigationDrawerItemSelected(0);
    waitFor(() -> current() instanceof HomeFragment);
    advance(Duration.ofSeconds(125));
    assertNull(latestMessage());

    main.onNavigationDrawerItemSelected(5);
    waitFor(() -> current() instanceof SettingFragment);
    click(R.id.setting_device_btn);
    open(R.id.setting_device_manager, DeviceManagementFragment.class);
    // After reopening, a tick finds only the old measurement, so the screen keeps waiting.
    tick();
    assertTrue("still waiting", current() instanceof DeviceManagementFragment);
  }

  @Test
  public void cancelStopsWaitingForTheScale() {
    openDeviceManagement(scaleUser());
    click(R.id.device_management_cancel_btn);
    waitFor(() -> current() instanceof SettingFragment);
    // Running past the whole countdown proves cancel stopped the timer rather than just leaving
    // the screen.
    advance(Duration.ofSeconds(125));
    assertNull("the countdown stopped", latestMessage());
    assertTrue(current() instanceof SettingFragment);
  }
}
