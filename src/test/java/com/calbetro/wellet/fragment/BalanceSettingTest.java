/*
 * Walks the two-step body-goal setup from Home and from Trend, checking the computed targets, the
 * digit pickers, the week count, unit conversion and the goal saved in the server store. The steps
 * are reached through helpers inherited from GoalScreens: the user is measured and opened, then
 * the shown fragment's view is fetched for Home, Step1 or Step2. adjust fills the four digit
 * wheels of a value picker. goalsOf and lastGoal filter server.store.goals by the user's number,
 * kept there as a string. The last test hosts each dialog fragment in a bare Activity and
 * recreates it to check that none is restored.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.UnitEntity;
import com.calbetro.wellet.fragment.dialog.BalanceSettingPickerFragment;
import com.calbetro.wellet.fragment.dialog.ChooseItemsDialogFragment;
import com.calbetro.wellet.fragment.dialog.DatePickerFragment;
import com.calbetro.wellet.fragment.dialog.ErrorPopupFragment;
import com.calbetro.wellet.fragment.dialog.NumberPickerFragment;
import com.calbetro.wellet.fragment.dialog.PopupFragment;
import com.calbetro.wellet.fragment.dialog.UserInfoPicker;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J18: setting a body goal from Home, its week text and Trend. */
public class BalanceSettingTest extends GoalScreens {

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** Home's "set a target" for a user measured at 72 kg, BMI 23.5, 20 % fat, 54 kg muscle. */
  private View stepOne(Store.User user) {
    measure(user, 72, 23.5f, 20, 54);
    open(user);
    screen(HomeFragment.class).findViewById(R.id.home_balance_setting_id).performClick();
    return screen(BalanceSettingFragmentStep1.class);
  }

  private View stepTwo(View stepOne, int type) {
    // The type argument is the id of the button clicked before Next, normally a shape; passing
    // Next itself skips choosing one.
    stepOne.findViewById(type).performClick();
    stepOne.findViewById(R.id.balance_next_btn).performClick();
    return screen(BalanceSettingFragmentStep2.class);
  }

  /** Opens a target's picker and picks hundreds, tens, units and tenths. */
  private void adjust(View stepTwo, int button, int... digits) {
    stepTwo.findViewById(button).performClick();
    DialogFragment picker = picker();
    // Wheels go hundreds, tens, units, tenths, so digits 0, 2, 1, 4 set 21.4.
    int[] ids = {R.id.picker_value_before_dot_hundreds, R.id.picker_value_before_dot_dozens,
        R.id.picker_value_before_dot_unit, R.id.picker_value_after_dot};
    for (int i = 0; i < 4; i++) {
      ((NumberPicker) picker.getDialog().findViewById(ids[i])).setValue(digits[i]);
    }
    okPicker(picker);
  }

  private static List<Store.Goal> goalsOf(Store.User user) {
    List<Store.Goal> list = new ArrayList<>();
    for (Store.Goal g : server.store.goals) {
      // A goal stores user_seq as a string, so the user's long number is converted before
      // comparing.
      if (g.user_seq.equals(String.valueOf(user.user_seq))) {
        list.add(g);
      }
    }
    return list;
  }

  private static Store.Goal lastGoal(Store.User user) {
    List<Store.Goal> list = goalsOf(user);
    // The last goal in store order is the one saved most recently; with no goal saved, get throws.
    return list.get(list.size() - 1);
  }

  @Test
  public void aGoalChosenAdjustedAndSavedShowsOnHome() {
    Store.User user = seedUser();
    View one = stepOne(user);
    one.findViewById(R.id.balance_segment_slim_btn).performClick();
    // A 36-year-old man, 175 cm, slim: BMI 20, 61.2 kg, 13 % fat, muscle 78 % of the weight.
    assertEquals("20.0", text(one, R.id.goal_bmi));
    // At 175 cm a BMI of 20 gives 20 × 1.75² = 61.25 kg, shown as 61.2; muscle 0.78 × 61.2 ≈ 47.7.
    assertEquals("61.2", text(one, R.id.goal_weight));
    assertEquals("13.0", text(one, R.id.goal_fat));
    assertEquals("47.7", text(one, R.id.goal_muscle));
    assertEquals("20.0", text(one, R.id.now_fat));

    View two = stepTwo(one, R.id.balance_segment_slim_btn);
    // The differences are target minus current: fat 13 − 20 = −7.0, weight 61.25 − 72 shown as
    // −10.7.
    assertEquals("-7.0", text(two, R.id.balance_setting_fat_diff));
    assertEquals("-10.7", text(two, R.id.balance_setting_weight_diff));
    // Digits pick BMI 21.4, weight 65.5, fat 15.0 and muscle 50.5, so the weight difference
    // becomes 65.5 − 72 = −6.5.
    adjust(two, R.id.balance_setting_bmi_adjust, 0, 2, 1, 4);
    adjust(two, R.id.balance_setting_weight_adjust, 0, 6, 5, 5);
    adjust(two, R.id.balance_setting_fat_adjust, 0, 1, 5, 0);
    adjust(two, R.id.balance_setting_muscle_adjust, 0, 5, 0, 5);
    assertEquals("21.4", text(two, R.id.goal_bmi));
    assertEquals("65.5", text(two, R.id.goal_weight));
    assertEquals("-6.5", text(two, R.id.balance_setting_weight_diff));
    two.findViewById(R.id.balance_setting_week_value).performClick();
    DialogFragment weeks = picker();
    // The week picker opens at 4 weeks, the default that Trend also shows as "/4 Week".
    assertEquals(4, ((NumberPicker) weeks.getDialog().findViewById(R.id.picker_value)).getValue());
    ((NumberPicker) weeks.getDialog().findViewById(R.id.picker_value)).setValue(8);
    okPicker(weeks);
    assertEquals("8", text(two, R.id.balance_setting_week_value));
    two.findViewById(R.id.balance_save_btn).performClick();

    View home = screen(HomeFragment.class);
    Store.Goal saved = lastGoal(user);
    assertEquals(String.valueOf(user.user_seq), saved.user_seq);
    assertEquals(0, saved.goal_type);
    assertEquals(21.4f, saved.goal_bmi, 0.01f);
    assertEquals(65.5f, saved.goal_weight, 0.01f);
    assertEquals(15f, saved.goal_fat, 0.01f);
    assertEquals(50.5f, saved.goal_muscle, 0.01f);
    assertEquals(20f, saved.latest_fat, 0.01f);
    // 8 weeks is 56 days between goal start and end, with an hour of slack.
    assertEquals(56 * DAY, saved.goal_end - saved.goal_start, 3600_000);
    // Home is read only after UserManager holds the saved goal, because it shows what UserManager
    // holds.
    waitFor(() -> UserManager.getInstance(main).getUserGoal().userGoal.goal_seq == saved.goal_seq);
    assertEquals(main.getString(R.string.home_slim_body_shape_title), text(home, R.id.home_target_name));
    assertEquals("8 Week", text(home, R.id.home_goal_week));
    // With a goal set, Home hides its set-a-target button and shows the goal values on its bars.
    assertEquals(View.GONE, home.findViewById(R.id.home_balance_setting_id).getVisibility());
    assertEquals("65.5", text(home.findViewById(R.id.home_weight_bar), R.id.home_info_goal_id));
    assertEquals("15.0", text(home.findViewById(R.id.home_bodyfat_bar), R.id.home_info_goal_id));
  }

  @Test
  public void aGoalSavedFromTrendShowsOnTrend() {
    Store.User user = seedUser();
    measure(user, 72, 23.5f, 20, 54);
    // Drawer position 1 opens Trend, as the screen lookup below confirms.
    open(user).onNavigationDrawerItemSelected(1);
    View trend = screen(TrendFragment.class);
    assertEquals(View.GONE, trend.findViewById(R.id.trend_goal_info).getVisibility());
    trend.findViewById(R.id.trend_balance_setting_id).performClick();
    View two = stepTwo(screen(BalanceSettingFragmentStep1.class), R.id.balance_segment_curvy_btn);
    two.findViewById(R.id.balance_save_btn).performClick();

    trend = screen(TrendFragment.class);
    // Curvy is saved as goal type 2; slim is 0.
    assertEquals(2, lastGoal(user).goal_type);
    assertEquals(View.VISIBLE, trend.findViewById(R.id.trend_goal_info).getVisibility());
    assertEquals(View.GONE, trend.findViewById(R.id.trend_balance_setting_id).getVisibility());
    assertEquals("/4 Week", text(trend, R.id.trend_total_week));
  }

  @Test
  public void theWeekTextReopensTheSetupOnTheCurrentShape() {
    Store.User user = seedUser();
    measure(user, 72, 23.5f, 20, 54);
    goal(user, 3, 24, 3, 6);
    open(user);
    screen(HomeFragment.class).findViewById(R.id.home_goal_week).performClick();
    View one = screen(BalanceSettingFragmentStep1.class);
    // Reopening from the week text preselects the shape of the stored goal and shows its targets.
    assertTrue(((RadioButton) one.findViewById(R.id.balance_segment_athletic_btn)).isChecked());
    assertEquals("24.0", text(one, R.id.goal_bmi));
    assertEquals("11.0", text(one, R.id.goal_fat));
  }

  @Test
  public void aUserNotYetMeasuredSetsAGoalFromTheWeekText() {
    Store.User user = seedUser();
    // This user has a goal but no measurement, and can still finish the setup and save.
    goal(user, 3, 24, 3, 6);
    open(user);
    screen(HomeFragment.class).findViewById(R.id.home_goal_week).performClick();
    View two = stepTwo(screen(BalanceSettingFragmentStep1.class), R.id.balance_segment_slim_btn);
    two.findViewById(R.id.balance_save_btn).performClick();
    screen(HomeFragment.class);
    assertEquals(0, lastGoal(user).goal_type);
  }

  @Test
  public void savingWithoutAShapeOrRefusedByTheServerKeepsNoGoal() {
    Store.User user = seedUser();
    // No shape is chosen, so saving shows the out-of-range toast and stores no goal.
    View two = stepTwo(stepOne(user), R.id.balance_next_btn);
    two.findViewById(R.id.balance_save_btn).performClick();
    assertEquals(main.getString(R.string.balance_setting_out_of_range_title), ShadowToast.getTextOfLatestToast());
    assertTrue(goalsOf(user).isEmpty());
    // Goes back to Step1 to try again with a shape.
    main.getFragmentManager().popBackStackImmediate();

    two = stepTwo(screen(BalanceSettingFragmentStep1.class), R.id.balance_segment_nature_btn);
    // No seeded user has this number, so the server refuses the save: a notice shows, Step2 stays
    // and goal_type stays −1.
    WelletApplication.getApplication().getSharedPreferencesHelper().setLong("USER_SEQ", 987654);
    two.findViewById(R.id.balance_save_btn).performClick();
    waitFor(() -> main.getFragmentManager().findFragmentByTag("NoticeDialogTag") != null);
    assertTrue(screen() instanceof BalanceSettingFragmentStep2);
    assertTrue(goalsOf(user).isEmpty());
    assertEquals(-1, UserManager.getInstance(main).getUserGoal().userGoal.goal_type);
  }

  @Test
  public void weightIsPickedInPoundsAndStoredInKilograms() {
    Store.User user = seedUser();
    measure(user, 72, 23.5f, 20, 54);
    open(user);
    UnitEntity.UnitSet pounds = new UnitEntity.UnitSet();
    // weight = 1 selects pounds, as the asserts below show.
    pounds.weight = 1;
    UserManager.getInstance(main).setUserUnit(pounds);
    screen(HomeFragment.class).findViewById(R.id.home_balance_setting_id).performClick();
    View two = stepTwo(screen(BalanceSettingFragmentStep1.class), R.id.balance_segment_slim_btn);
    // 61.2 kg × 2.20462 ≈ 134.9 lb, so the picker opens with digits 1, 3, 4, 9.
    assertEquals("134.9", text(two, R.id.goal_weight));
    two.findViewById(R.id.balance_setting_weight_adjust).performClick();
    DialogFragment picker = picker();
    assertEquals(4, ((NumberPicker) picker.getDialog().findViewById(R.id.picker_value_before_dot_unit)).getValue());
    assertEquals(9, ((NumberPicker) picker.getDialog().findViewById(R.id.picker_value_after_dot)).getValue());
    ((NumberPicker) picker.getDialog().findViewById(R.id.picker_value_before_dot_dozens)).setValue(4);
    ((NumberPicker) picker.getDialog().findViewById(R.id.picker_value_before_dot_unit)).setValue(0);
    ((NumberPicker) picker.getDialog().findViewById(R.id.picker_value_after_dot)).setValue(0);
    // With the tens set to 4 and units and tenths to 0, the target reads 140.0 lb.
    okPicker(picker);
    assertEquals("140.0", text(two, R.id.goal_weight));
    two.findViewById(R.id.balance_save_btn).performClick();
    screen(HomeFragment.class);
    // The server gets kilograms: 140 ÷ 2.20462 ≈ 63.5.
    assertEquals(63.5f, lastGoal(user).goal_weight, 0.05f);
  }

  /** The pickers and notices of the goal and settings screens, up while the screen turns, close. */
  @Test
  public void pickersUpWhenTheActivityIsRecreatedCloseInsteadOfCrashing() {
    ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
    FragmentManager fm = host.get().getFragmentManager();
    new NumberPickerFragment(new int[] {0, 36}, "Week").show(fm, "week");
    new BalanceSettingPickerFragment(1, new int[] {0, 9}).show(fm, "bmi");
    new UserInfoPicker(0, 9, 0, 9, new String[] {"kg", "lb"}, 0).show(fm, "weight");
    new ChooseItemsDialogFragment("Gender", new String[] {"Male", "Female"}).show(fm, "gender");
    new PopupFragment(R.layout.fragment_number_picker, null).show(fm, "popup");
    new DatePickerFragment(1990, 2, 15).show(fm, "birthday");
    new ErrorPopupFragment("Network Error", "Try again", "OK", null, null, null).show(fm, "notice");
    // Runs the show transactions now, so all seven dialogs are added before the recreate.
    fm.executePendingTransactions();
    // recreate destroys and rebuilds the host; the loop then requires that no tag comes back.
    host.recreate();
    for (String tag : new String[] {"week", "bmi", "weight", "gender", "popup", "birthday", "notice"}) {
      assertNull(tag, host.get().getFragmentManager().findFragmentByTag(tag));
    }
  }
}
