/*
 * Checks the history list opened from the action bar's option button, using the base class helpers
 * to seed measurements, log in and swipe. Rows are read back as "value unit" strings with a NEW
 * suffix, and expectRows polls until the visible rows match. The tests can therefore assert on
 * order, unit conversion, the new marker and the effect of swipe actions on both the list and the
 * server's store. A second tab lists measurements on the user's device that belong to no one, and
 * one of them can be claimed.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragmentTest extends TrendAreaTestBase {

  /** History opened with the action bar's option button of the screen showing. */
  private static Fragment openHistory(MainActivity main) {
    ((View) find(screen(main), R.id.common_option_id).getParent()).performClick();
    // The history fragment is expected in the container right after the click, with no wait.
    Fragment history = screen(main);
    assertTrue(history instanceof HistoryFragment);
    return history;
  }

  private static ListView list(Fragment history) {
    return (ListView) find(history, R.id.history_listview);
  }

  /** The rows shown, each as "value unit" plus " NEW" when marked. */
  private static List<String> rows(Fragment history) {
    ListView list = list(history);
    List<String> rows = new ArrayList<>();
    // Only children currently laid out are read, so rows scrolled off screen are not counted.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      // For example, 70 kg shown in pounds reads "154.3 lb", and it becomes "154.3 lb NEW" while
      // the row's new-record marker is visible.
      rows.add(((TextView) row.findViewById(R.id.history_value)).getText() + " "
          + ((TextView) row.findViewById(R.id.history_value_unit)).getText()
          + (row.findViewById(R.id.history_new_record).getVisibility() == View.VISIBLE ? " NEW" : ""));
    }
    return rows;
  }

  /** Waits until the list shows the expected rows. */
  private static void expectRows(Fragment history, String... expected) {
    // If waitFor gives up with an AssertionError, rereading the rows and asserting equality
    // reports expected against actual.
    try {
      waitFor(() -> List.of(expected).equals(rows(history)));
    } catch (AssertionError e) {
      assertEquals(List.of(expected), rows(history));
    }
  }

  private static View button(Fragment history, int row, int id) {
    return list(history).getChildAt(row).findViewById(id);
  }

  @Test
  public void optionButtonListsEveryMeasurementNewestFirstMarkedNewUntilSeen() {
    Store.User user = newUser();
    long now = System.currentTimeMillis();
    // In pounds, 72, 71 and 70 kg show as 158.7, 156.5 and 154.3 (72 × 2.2046 ≈ 158.73).
    measure(user, now - 3 * DAY, 72, 23);
    measure(user, now - 2 * DAY, 71, 23);
    measure(user, now - DAY, 70, 23);
    MainActivity main = logIn(user, 1, 0);
    Fragment history = openHistory(main);
    // All rows, the oldest (last) included, in the user's unit.
    expectRows(history, "154.3 lb NEW", "156.5 lb NEW", "158.7 lb NEW");

    ((View) find(history, R.id.common_menu_id).getParent()).performClick();
    assertTrue(screen(main) instanceof HomeFragment);
    // A measurement added after the first visit is the only one still marked NEW on reopening,
    // because viewing the list cleared the others.
    measure(user, now, 69, 23);
    history = openHistory(main);
    expectRows(history, "152.1 lb NEW", "154.3 lb", "156.5 lb", "158.7 lb");
  }

  @Test
  public void aSwipeUncoversDeleteWhichRemovesTheMeasurementFromServerAndList() {
    Store.User user = newUser();
    long now = System.currentTimeMillis();
    Store.Measurement newer = measure(user, now - DAY, 71, 23);
    measure(user, now - 2 * DAY, 72, 23);
    Fragment history = openHistory(logIn(user, 0, 0));
    expectRows(history, "71.0 kg NEW", "72.0 kg NEW");
    ListView list = list(history);

    // A closed row covers its buttons, and own rows open to the right only.
    tap(list, button(history, 0, R.id.history_delete_btn));
    // A leftward swipe on an own row leaves the front view at translation 0, and the earlier tap
    // on the covered delete button removed nothing.
    swipe(list, 0, -300);
    assertEquals(0f, button(history, 0, R.id.swipelist_frontview).getTranslationX(), 0f);

    // Swiping the second row to the right uncovers delete, which removes the older 72 kg
    // measurement from both server and list.
    swipe(list, 1, 300);
    tap(list, button(history, 1, R.id.history_delete_btn));
    expectRows(history, "71.0 kg NEW");
    assertEquals(List.of(newer), server.store.measurementsOf(user.user_seq));
    assertEquals(0f, button(history, 0, R.id.swipelist_frontview).getTranslationX(), 0f);
  }

  @Test
  public void aDeleteTheServerRefusesShowsTheErrorAndKeepsTheRow() {
    Store.User user = newUser();
    Store.Measurement m = measure(user, System.currentTimeMillis(), 71, 23);
    MainActivity main = logIn(user, 0, 0);
    Fragment history = openHistory(main);
    expectRows(history, "71.0 kg NEW");
    // Removing the measurement from the store directly makes the app's delete request fail, so the
    // row must stay.
    synchronized (server.store) {
      server.store.measurements.remove(m);
    }

    swipe(list(history), 0, 300);
    tap(list(history), button(history, 0, R.id.history_delete_btn));
    // The failure shows as the notice dialog fragment.
    waitFor(() -> main.getFragmentManager().findFragmentByTag("NoticeDialogTag") != null);
    expectRows(history, "71.0 kg NEW");
  }

  @Test
  public void unassignedTabListsTheDevicesMeasurementsAndIsYourDataGivesOneToTheUser() {
    Store.User user = newUser();
    long now = System.currentTimeMillis();
    measure(user, now - DAY, 71, 23);
    // One ownerless measurement is on the user's device and one on another; only the first may
    // appear in the unassigned tab.
    Store.Measurement mine = unassigned(user.device_code, now, 65, 21);
    unassigned("OTHER", now, 90, 30);
    MainActivity main = logIn(user, 0, 0);
    Fragment history = openHistory(main);
    expectRows(history, "71.0 kg NEW");

    find(history, R.id.history_segment_unknown_btn).performClick();
    expectRows(history, "65.0 kg NEW");
    ListView list = list(history);
    // Unassigned rows open with a leftward swipe, the opposite of own rows, to reveal the claim
    // button.
    swipe(list, 0, -300);
    tap(list, button(history, 0, R.id.is_your_data_btn));
    waitFor(() -> screen(main) instanceof HomeFragment);
    // Claiming writes the user's seq onto the measurement and clears CHECK_UNKNOW, and Home then
    // shows its 65.0 kg.
    assertEquals(user.user_seq, mine.user_seq);
    assertFalse(prefs().getBoolean("CHECK_UNKNOW", true));
    TextView weight = (TextView) find(screen(main), R.id.home_weight_bar)
        .findViewById(R.id.home_info_bar_value_id);
    assertEquals("65.0", weight.getText().toString());
  }

  @Test
  public void theUnknownScreensButtonListsTheDevicesUnassignedMeasurements() {
    Store.User user = newUser();
    unassigned(user.device_code, System.currentTimeMillis(), 65, 21);
    MainActivity main = logIn(user, 0, 0);
    // This user has no measurement of their own, so this Home button leads to the unknown screen,
    // whose unknown button opens the unassigned rows.
    find(screen(main), R.id.home_balance_setting_id).performClick();
    find(screen(main), R.id.unknown_btn).performClick();
    expectRows(screen(main), "65.0 kg NEW");
  }
}
