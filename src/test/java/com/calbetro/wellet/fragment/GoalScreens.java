package com.calbetro.wellet.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.welletbluetooth.R;

import org.robolectric.Robolectric;

/** Shared steps of the goal, balance tip and obesity age tests (not a test itself). */
abstract class GoalScreens extends AppTest {

  static final long DAY = 24L * 3600 * 1000;

  MainActivity main;

  /** A measurement of the user's, an hour old, as the scale would have sent it. */
  static Store.Measurement measure(Store.User user, float weight, float bmi, float fatPercent, float muscle) {
    Store.Measurement m = measurement(user, System.currentTimeMillis() - 3600_000);
    m.weight = weight;
    m.bmi = bmi;
    m.fat_percent = fatPercent;
    m.fat = weight * fatPercent / 100f;
    m.muscle = muscle;
    return m;
  }

  /** A natural-shape goal set earlier: it started `daysAgo` days ago and runs `weeks` weeks. */
  static Store.Goal goal(Store.User user, int type, float bmi, int daysAgo, int weeks) {
    Store.Goal g = new Store.Goal();
    g.goal_seq = server.store.nextSeq();
    g.user_seq = String.valueOf(user.user_seq);
    g.goal_type = type;
    g.goal_bmi = bmi;
    g.goal_weight = 67;
    g.goal_fat = 15;
    g.goal_muscle = 53;
    g.goal_start = System.currentTimeMillis() - daysAgo * DAY;
    g.goal_end = g.goal_start + weeks * 7 * DAY;
    server.store.goals.add(g);
    return g;
  }

  /** Logs the user in and waits until Home has cached what the goal screens need. */
  MainActivity open(Store.User user) {
    WelletApplication.getApplication().getSharedPreferencesHelper().setLong("USER_SEQ", user.user_seq);
    WelletApplication.getApplication().getSharedPreferencesHelper().setString("USER_DEVICE_CODE", "DEV1");
    main = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra(LoginActivity.NEW_RECORD, false)).setup().get();
    UserManager users = UserManager.getInstance(main);
    boolean measured = !server.store.measurementsOf(user.user_seq).isEmpty();
    waitFor(() -> users.getUserGoal() != null && users.getUserInfo() != null
        && users.getUserBodyInfo() != null && (!measured || users.getMeasurementInfo() != null));
    waitForNoProgress(main);
    return main;
  }

  Fragment screen() {
    return main.getFragmentManager().findFragmentById(R.id.container);
  }

  /** Waits for the screen of that class and gives its view. */
  View screen(Class<? extends Fragment> type) {
    waitFor(() -> type.isInstance(screen()));
    return screen().getView();
  }

  /** The dialog Step 2's pickers open under the progress tag. */
  DialogFragment picker() {
    waitFor(() -> main.getFragmentManager().findFragmentByTag(BaseFragment.PROGRESS_DIALOG_TAG) != null);
    return (DialogFragment) main.getFragmentManager().findFragmentByTag(BaseFragment.PROGRESS_DIALOG_TAG);
  }

  void okPicker(DialogFragment picker) {
    picker.getDialog().findViewById(R.id.picker_ok_btn).performClick();
    waitFor(() -> main.getFragmentManager().findFragmentByTag(BaseFragment.PROGRESS_DIALOG_TAG) == null);
  }
}
