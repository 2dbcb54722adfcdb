/*
 * Checks the obesity-age screen and its record list against users, measurements and goals seeded
 * in the stub server's store. Each test seeds data through GoalScreens, opens drawer item 2, waits
 * for the panels that fill in asynchronously, then compares view texts, using the app's own date
 * format for goal dates.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;

import java.time.LocalDate;
import java.time.Period;
import java.util.Date;

/** J19 and J20: the obesity age against the user's age, and its record of finished goals. */
public class ObesicyAgeTest extends GoalScreens {

  /**
   * Takes a root view so it can read inside list rows as well as the whole screen.
   */
  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /**
   * Uses the application's shared date format, so expected dates match what the screen prints.
   */
  private static String date(long ms) {
    return WelletApplication.getApplication().getSdf().format(new Date(ms));
  }

  private View obesityAge(Store.User user) {
    open(user).onNavigationDrawerItemSelected(2);
    return screen(ObesicyAgeFragment.class);
  }

  @Test
  public void showsTheAgesAgainstTheUsersAgeWithTheAnalysisAndGoalWindow() {
    Store.User user = seedUser();
    measure(user, 76.6f, 25, 20, 55);
    Store.Goal goal = goal(user, 1, 22, 10, 4);
    View age = obesityAge(user);
    // The content panel turns visible only after the data arrives, so it is awaited before any
    // text is read.
    waitFor(() -> age.findViewById(R.id.obesity_content).getVisibility() == View.VISIBLE);

    int years = Period.between(LocalDate.of(1990, 3, 15), LocalDate.now()).getYears();
    assertEquals(String.valueOf(years), text(age, R.id.obecisy_age_value));
    // BMI 25 against 22: +4.5 years; 20 % fat against 15 %: +2.5; waist/hip 80/95: -2.9.
    assertEquals("+4.5", text(age, R.id.obesity_age_sign_id) + text(age, R.id.obesity_age_id));
    assertEquals("+2.5", text(age, R.id.obesity_body_fat_sign_id) + text(age, R.id.obesity_body_fat_id));
    assertEquals("-2.9", text(age, R.id.obesity_abdominal_sign_id) + text(age, R.id.obesity_abdominal_id));
    // The three differences, 4.5 + 2.5 - 2.9 = 4.1, averaged over three give about 1.37, shown as
    // 1.4 years.
    assertTrue(text(age, R.id.obesity_analysis_result_id).startsWith("kimmy has a body about 1.4 years older"));
    assertEquals(date(goal.goal_start) + " - " + date(goal.goal_end), text(age, R.id.obesity_goal_time_id));
    // With a goal present, the no-data panel is hidden.
    assertEquals(View.GONE, age.findViewById(R.id.obesity_nodata_content).getVisibility());
  }

  @Test
  public void withoutAGoalTheNoDataPanelShows() {
    Store.User user = seedUser();
    measure(user, 72, 23.5f, 20, 54);
    View age = obesityAge(user);
    waitFor(() -> age.findViewById(R.id.obesity_nodata_content).getVisibility() == View.VISIBLE);
    // Compared against VISIBLE, so either GONE or INVISIBLE passes.
    assertTrue(age.findViewById(R.id.obesity_content).getVisibility() != View.VISIBLE);
  }

  @Test
  public void theRecordListShowsOneRowPerFinishedGoal() {
    Store.User user = seedUser();
    Store.Goal first = goal(user, 0, 22, 70, 4);
    // Each measurement is moved to a day before its goal's end, so it falls inside that goal.
    measure(user, 61, 20, 15, 48).measure_moment = first.goal_end - DAY;
    Store.Goal second = goal(user, 1, 22, 40, 4);
    measure(user, 76.6f, 25, 20, 55).measure_moment = second.goal_end - DAY;
    // A third goal with no measurement; the count of 2 below shows it gets no row.
    goal(user, 1, 22, 5, 4);
    obesityAge(user).findViewById(R.id.obecisy_record_btn).performClick();
    View records = screen(ObesicyAgeRecordFragment.class);
    ListView list = records.findViewById(R.id.obecisy_age_record_listview);
    // The adapter fills asynchronously; populateItems then builds the row views for getChildAt.
    waitFor(() -> list.getAdapter().getCount() > 0);
    shadowOf(list).populateItems();

    assertEquals(2, list.getAdapter().getCount());
    // Rows run newest first, so row 0 belongs to the second goal.
    View newest = list.getChildAt(0);
    assertEquals("4 Week", text(newest, R.id.obesity_record_week_id));
    assertEquals("Completion " + date(second.goal_end), text(newest, R.id.obesity_record_goal_end_id));
    assertEquals("+4.5", text(newest, R.id.obesity_record_obesity_age_sign_id)
        + text(newest, R.id.obesity_record_obesity_age_id));
    View oldest = list.getChildAt(1);
    // BMI 20 against 22 gives -3.0 and 25 against 22 gives +4.5: 1.5 years per BMI point either
    // way.
    assertEquals("BMI 20 against 22", "-3.0", text(oldest, R.id.obesity_record_obesity_age_sign_id)
        + text(oldest, R.id.obesity_record_obesity_age_id));

    ((View) records.findViewById(R.id.common_menu_id).getParent()).performClick();
    screen(ObesicyAgeFragment.class);
  }
}
