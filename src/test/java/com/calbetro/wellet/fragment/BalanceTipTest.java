/*
 * Robolectric tests of the balance tips screen, reached from the drawer or from Home's tips card,
 * for a seeded user whose goal is in its second week. The screen lists one exercise per goal week,
 * loads health messages behind a progress dialog when the health tab is chosen, and lists a note
 * for each week that has begun. The helpers wait for each list's adapter to fill before reading
 * its rows.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.entities.ExerciseEntity;
import com.calbetro.wellet.entities.HealthMessageEntity;
import com.calbetro.welletbluetooth.R;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowProgressDialog;

/** J21: the balance tips' three tabs, and Home's "get more". */
public class BalanceTipTest extends GoalScreens {

  /** A man of BMI 31 and 27 % fat, on week 2 of a four-week natural goal. */
  private Store.User heavyUserOnWeekTwo() {
    // The 95 passed here is the weight that the first exercise row shows as "95.0 kg".
    Store.User user = seedUser();
    measure(user, 95, 31, 27, 60);
    // The 1 is the goal type that the first test matches against each exercise's "goal_type", and
    // the 4 weeks give the four exercise rows.
    goal(user, 1, 22, 10, 4);
    return user;
  }

  private static ListView list(View tips, int id) {
    ListView list = tips.findViewById(id);
    // Polls until the adapter has at least one item, because the lists fill from server answers
    // after the screen opens.
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    // Lays out the adapter's rows as child views; without this, getChildAt would find no rows to
    // read.
    shadowOf(list).populateItems();
    return list;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private static void assertHealthTabShows(View tips) {
    assertEquals(View.VISIBLE, tips.findViewById(R.id.balance_tip_health_panel).getVisibility());
    assertEquals(View.GONE, tips.findViewById(R.id.balance_tip_exercise_panel).getVisibility());
    ListView today = list(tips, R.id.balance_tip_today_message_list);
    // Calling the list helper also waits for the health answer, so the caller can check afterwards
    // that the progress dialog has closed.
    assertEquals(1, today.getAdapter().getCount());
    assertFalse(text(today.getChildAt(0), R.id.health_meassage_value_id).isEmpty());
  }

  @Test
  public void theThreeTabsListTheUsersTipsAndRowsExpand() throws Exception {
    // Drawer item 3 opens the balance tips screen.
    open(heavyUserOnWeekTwo()).onNavigationDrawerItemSelected(3);
    View tips = screen(BalanceTipFragment.class);

    ListView exercises = list(tips, R.id.balance_tip_exercise_listview);
    assertEquals(4, exercises.getAdapter().getCount());
    String firstNatural = null;
    // Finds the first exercise in the store whose goal_type is 1, the natural goal seeded above,
    // so its title is expected in the first row.
    for (JsonElement e : server.store.content().getAsJsonArray("exercises")) {
      if (firstNatural == null && e.getAsJsonObject().get("goal_type").getAsInt() == 1) {
        firstNatural = e.getAsJsonObject().get("title").getAsString();
      }
    }
    View row = exercises.getChildAt(0);
    assertEquals("1", text(row, R.id.exercise_item_week));
    assertEquals(firstNatural, text(row, R.id.exercise_item_title));
    assertEquals("95.0 kg", text(row, R.id.exercise_item_user_weight));
    assertEquals(2, ((ExerciseEntity.Info) exercises.getAdapter().getItem(1)).weeklyNumber);
    TextView detail = row.findViewById(R.id.exercise_item_detail);
    // A detail text starts collapsed to three lines, and a tap lifts the limit to
    // Integer.MAX_VALUE.
    assertEquals(3, detail.getMaxLines());
    detail.performClick();
    assertEquals(Integer.MAX_VALUE, detail.getMaxLines());

    tips.findViewById(R.id.balance_tip_health_btn).performClick();
    // The health tab's request opens a progress dialog, taken here before the answer arrives.
    Dialog loading = ShadowProgressDialog.getLatestDialog();
    assertTrue("the request shows the progress", loading != null && loading.isShowing());
    assertHealthTabShows(tips);
    assertFalse("the answer hides it", loading.isShowing());
    ListView warnings = list(tips, R.id.balance_tip_health_message_warn_id);
    HealthMessageEntity.HealthWarn severe = (HealthMessageEntity.HealthWarn) warnings.getAdapter().getItem(0);
    View warning = warnings.getChildAt(0);
    // The warning's title holds a heading and a body joined by ':'; the row shows the part before
    // it as title and the part after it as content.
    assertEquals(severe.title.split(":")[0], text(warning, R.id.warning_title));
    assertEquals(severe.title.split(":")[1], text(warning, R.id.warning_content));
    // Category 1 expects the high-risk icon, and any other category expects the medium one.
    assertEquals(severe.category == 1 ? R.drawable.balance_tip_health_risk_high_ico
        : R.drawable.balance_tip_health_risk_medium_ico,
        shadowOf(warning.findViewById(R.id.warning_ico).getBackground()).getCreatedFromResId());

    tips.findViewById(R.id.balance_tip_biologycal_btn).performClick();
    assertEquals(View.VISIBLE, tips.findViewById(R.id.balance_tip_biological_panel).getVisibility());
    ListView notes = list(tips, R.id.balance_tip_biological_listview);
    // On week 2 of four, only the notes for weeks 1 and 2 are listed.
    assertEquals("weeks 1 and 2 have begun, 3 and 4 not yet", 2, notes.getAdapter().getCount());
    TextView note = notes.getChildAt(1).findViewById(R.id.bio_content);
    assertEquals("2", text(notes.getChildAt(1), R.id.bio_week));
    note.performClick();
    assertEquals(Integer.MAX_VALUE, note.getMaxLines());
  }

  @Test
  public void theExercisesAreStillListedAfterHistoryAndBack() {
    open(heavyUserOnWeekTwo()).onNavigationDrawerItemSelected(3);
    View tips = screen(BalanceTipFragment.class);
    // The list is loaded before leaving, so the check after returning is about the list being
    // rebuilt.
    list(tips, R.id.balance_tip_exercise_listview);
    ((View) tips.findViewById(R.id.common_option_id).getParent()).performClick();
    View history = screen(HistoryFragment.class);
    // The history screen's loading must end before the menu is used to go back.
    waitForNoProgress(main);
    ((View) history.findViewById(R.id.common_menu_id).getParent()).performClick();
    tips = screen(BalanceTipFragment.class);
    assertEquals(4, list(tips, R.id.balance_tip_exercise_listview).getAdapter().getCount());
  }

  @Test
  public void getMoreOnHomeOpensTheHealthTab() {
    open(heavyUserOnWeekTwo());
    View home = screen(HomeFragment.class);
    // The tips card has to be expanded before its "get more" control can be tapped.
    home.findViewById(R.id.home_tips_expand).performClick();
    home.findViewById(R.id.home_tips_get_more).performClick();
    View tips = screen(BalanceTipFragment.class);
    // Arriving from Home selects the health radio button, not the exercise tab.
    assertTrue(((RadioButton) tips.findViewById(R.id.balance_tip_health_btn)).isChecked());
    assertHealthTabShows(tips);
  }
}
