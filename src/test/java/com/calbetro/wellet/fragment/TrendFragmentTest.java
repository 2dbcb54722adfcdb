/*
 * Drives the Trend screen for fresh users whose measurements and goal are seeded on the server.
 * The drawer and Home's weight bar open the screen, the day, week and all ranges regroup the
 * points, and goal mode trims them to the goal's span. Every graph check goes through expectGraph,
 * because the points arrive only after the server answers and a drawing task runs.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.activities.MeasurementActivity;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneId;

public class TrendFragmentTest extends TrendAreaTestBase {

  /**
   * Epoch milliseconds of that hour in the device's zone, so a measurement lands on a chosen
   * calendar day.
   */
  private static long at(LocalDate day, int hour) {
    return day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /** Four measurements: the 1st and twice the 20th of last month, and one now. */
  private static Store.User userMeasuredLastMonthAndNow() {
    Store.User user = newUser();
    LocalDate lastMonth = LocalDate.now().minusMonths(1);
    measure(user, at(lastMonth.withDayOfMonth(1), 12), 70, 22.0f);
    // Two measurements on the same day an hour apart, so the daily points differ from the weekly
    // and monthly averages.
    measure(user, at(lastMonth.withDayOfMonth(20), 9), 72, 22.5f);
    measure(user, at(lastMonth.withDayOfMonth(20), 10), 74, 23.0f);
    measure(user, System.currentTimeMillis(), 71, 22.2f);
    return user;
  }

  /** Measurements 3, 2 and 1 days ago and now, and a 4-week goal started 2 days ago. */
  private static Store.User userWithAGoal() {
    Store.User user = newUser();
    long now = System.currentTimeMillis();
    float[] weights = {72, 70.5f, 71, 69};
    for (int i = 0; i < 4; i++) {
      // Oldest first: i = 0 gives now − 3 days and i = 3 gives now.
      measure(user, now - (3 - i) * DAY, weights[i], 23);
    }
    Store.Goal goal = new Store.Goal();
    goal.user_seq = String.valueOf(user.user_seq);
    goal.goal_type = 0;
    goal.goal_weight = 68;
    // Midnight two days ago, so the measurements from 2 and 1 days ago and the one from now fall
    // inside the goal, while the one from 3 days ago does not.
    goal.goal_start = at(LocalDate.now().minusDays(2), 0);
    goal.goal_end = goal.goal_start + 28 * DAY;
    server.store.goals.add(goal);
    return user;
  }

  @Test
  public void drawerOpensTheDailyGraphOfEveryMeasurementWithItsUpsAndDowns() {
    MainActivity main = logIn(userMeasuredLastMonthAndNow(), 0, 0);
    main.onNavigationDrawerItemSelected(1);
    Fragment trend = screen(main);
    assertTrue(trend instanceof TrendFragment);

    // Daily mode keeps both measurements of the 20th as separate points, in time order.
    expectGraph(trend, "22.00, 22.50, 23.00, 22.20");
    assertEquals("HISTORY", text(trend, R.id.trend_current_info_type));
    assertEquals("22.2", text(trend, R.id.trend_condition_value_id));
    // Two measurements on the 20th make no pair: one step up, one down.
    assertEquals("01", text(trend, R.id.trend_up_hit));
    assertEquals("01", text(trend, R.id.trend_down_hit));
    LocalDate first = LocalDate.now().minusMonths(1).withDayOfMonth(1);
    // The range runs from the first measurement, on the 1st of last month, to today, both written
    // as yyyy.MM.dd.
    assertEquals(first.toString().replace('-', '.') + " ~ "
        + DateFormat.format("yyyy.MM.dd", System.currentTimeMillis()),
        text(trend, R.id.trend_day_range));
    // No goal yet: the screen offers to set one.
    assertEquals(View.VISIBLE, find(trend, R.id.trend_balance_setting_id).getVisibility());
    assertEquals(View.GONE, find(trend, R.id.trend_goal_info).getVisibility());
  }

  @Test
  public void weeklyAndAllRangesShowTheAveragesOfEachWeekAndMonth() {
    MainActivity main = logIn(userMeasuredLastMonthAndNow(), 0, 0);
    main.onNavigationDrawerItemSelected(1);
    Fragment trend = screen(main);
    expectGraph(trend, "22.00, 22.50, 23.00, 22.20");

    find(trend, R.id.trend_graph_week_id).performClick();
    // By week: 22.00 for the 1st, (22.5 + 23) / 2 = 22.75 for the 20th, and 22.20 now.
    expectGraph(trend, "22.00, 22.75, 22.20");
    find(trend, R.id.trend_graph_all_id).performClick();
    // By month: (22 + 22.5 + 23) / 3 = 22.50 for last month, and 22.20 for this one.
    expectGraph(trend, "22.50, 22.20");
  }

  @Test
  public void homeBarOpensItsModeWithTheGoalAndGoalModeKeepsPointsSinceTheGoalStart() {
    // Weight unit 1 is pounds, so the kilogram weights 72, 70.5, 71 and 69 show as 158.73, 155.43,
    // 156.53 and 152.12.
    MainActivity main = logIn(userWithAGoal(), 1, 0);
    find(screen(main), R.id.home_weight_bar).performClick();
    Fragment trend = screen(main);
    assertTrue(((RadioButton) find(trend, R.id.trend_weight_btn)).isChecked());

    expectGraph(trend, "158.73, 155.43, 156.53, 152.12");
    assertEquals("152.1", text(trend, R.id.trend_condition_value_id));
    assertEquals("lb", text(trend, R.id.trend_condition_value_unit_id));
    // The 68 kg goal in pounds rounds to 149.9, and the latest 152.1 lies 2.2 above it.
    assertEquals("149.9", text(trend, R.id.trend_goal_value_id));
    TextView diff = (TextView) find(trend, R.id.trend_goal_value_grow_id);
    assertEquals("2.2", diff.getText().toString());
    assertEquals("above the goal", Color.parseColor("#3be2ed"), diff.getCurrentTextColor());
    assertEquals(R.drawable.trend_ico_up,
        shadowOf(find(trend, R.id.trend_goal_icon_grow).getBackground()).getCreatedFromResId());
    assertEquals("/4 Week", text(trend, R.id.trend_total_week));
    assertEquals("00", text(trend, R.id.trend_current_week));
    // Across all four points the weights go down, up, down: one rise and two drops.
    assertEquals("01", text(trend, R.id.trend_up_hit));
    assertEquals("02", text(trend, R.id.trend_down_hit));

    find(trend, R.id.trend_current_info_type).performClick();
    assertEquals(View.VISIBLE, find(trend, R.id.trend_info_type_group).getVisibility());
    find(trend, R.id.trend_spinner_goal_id).performClick();
    assertEquals("GOAL", text(trend, R.id.trend_current_info_type));
    // Goal mode drops the point from 3 days ago, which is before the goal start, leaving one rise
    // and one drop.
    expectGraph(trend, "155.43, 156.53, 152.12");
    assertEquals("01", text(trend, R.id.trend_up_hit));
    assertEquals("01", text(trend, R.id.trend_down_hit));
  }

  @Test
  public void aCancelledMeasurementStaysHome() {
    MainActivity main = logIn(userMeasuredLastMonthAndNow(), 0, 0);
    main.onNavigationDrawerItemSelected(6);
    // Drawer item 6 starts MeasurementActivity instead of swapping the screen, and a
    // RESULT_CANCELED answer must leave Home in the container.
    Intent measurement = shadowOf(main).getNextStartedActivity();
    assertEquals(MeasurementActivity.class.getName(), measurement.getComponent().getClassName());
    shadowOf(main).receiveResult(measurement, Activity.RESULT_CANCELED, null);
    assertTrue(screen(main) instanceof HomeFragment);
  }

  @Test
  public void aUserWithoutMeasurementsGetsAnEmptyGraph() {
    MainActivity main = logIn(newUser(), 0, 0);
    main.onNavigationDrawerItemSelected(1);
    Fragment trend = screen(main);
    // The graph view is added before any points exist. The extra second of clock lets any late
    // drawing task run, so an empty result means no points at all.
    waitFor(() -> ((ViewGroup) find(trend, R.id.trend_graph)).getChildCount() > 0);
    long end = System.currentTimeMillis() + 1_000;
    waitFor(() -> System.currentTimeMillis() > end);
    assertEquals("", graph(trend));
    assertEquals(View.VISIBLE, find(trend, R.id.trend_balance_setting_id).getVisibility());
  }
}
