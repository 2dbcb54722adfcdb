/*
 * Drives the three self tests of MainActivity under Robolectric and checks what each result screen
 * shows. open stores a seeded user's sequence and device code in shared preferences, builds the
 * activity, waits for the user info, switches to the self tests and starts one, leaving the
 * activity in main for every other helper. Helpers look up views only inside the fragment now in
 * R.id.container, and each click is followed by settle so the next lookup sees the screen it led
 * to. Answers are given by clicking radio buttons or check boxes inside the rows of the question
 * lists.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calbetro.stub.server.Reply;
import com.calbetro.wellet.AppTest;
import com.calbetro.wellet.activities.LoginActivity;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.utils.SharedPreferencesHelper;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

/** The self tests (drawer position 4): skin age, stress and hair loss, answered through the lists. */
public class MedicalTestTest extends AppTest {

  /**
   * The three question lists; box compares its list against HAIR to pick the nested ids, so any
   * other list is read with the stress ids.
   */
  private static final int SKIN = R.id.lv_skin_test_question;
  private static final int STRESS = R.id.lv_stress_test_question;
  private static final int HAIR = R.id.lv_hair_test_question;

  /**
   * Set by open; screen, find and every helper built on them need a test to have called open
   * first.
   */
  private MainActivity main;

  /** A logged-in user (Home caches the user info) opens the self tests and starts one. */
  private void open(int segment, int startButton) {
    long seq = seedUser().user_seq;
    // The sequence and device code go into preferences before the activity is built, so they are
    // in place when its setup runs.
    SharedPreferencesHelper prefs = WelletApplication.getApplication().getSharedPreferencesHelper();
    prefs.setLong("USER_SEQ", seq);
    prefs.setString("USER_DEVICE_CODE", "DEV1");
    main = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra(LoginActivity.NEW_RECORD, false)).setup().get();
    // Waits until UserManager holds the user info before switching screens; the hair test's age
    // field reflects that info, as the birthday tests show.
    waitFor(() -> UserManager.getInstance(main).getUserInfo() != null);
    main.onNavigationDrawerItemSelected(4);
    // The drawer switch is a fragment transaction; settling commits it so the instanceof check
    // sees MedicalTestFragment and not the previous screen.
    settle();
    assertTrue(screen() instanceof MedicalTestFragment);
    // segment chooses which test is shown, and startButton moves into that test's first step.
    click(segment);
    click(startButton);
  }

  private void settle() {
    // A waitFor whose condition holds at once, then executePendingTransactions, so a fragment
    // swapped in by a click is attached before screen() looks it up.
    waitFor(() -> true);
    main.getFragmentManager().executePendingTransactions();
  }

  private Fragment screen() {
    return main.getFragmentManager().findFragmentById(R.id.container);
  }

  private View find(int id) {
    // Ids resolve against whichever step fragment is current, so the same helper works on step 1
    // and step 2.
    return screen().getView().findViewById(id);
  }

  private void click(int id) {
    find(id).performClick();
    settle();
  }

  private String text(int id) {
    return ((TextView) find(id)).getText().toString();
  }

  /** Question row of a list, after a layout pass has made every row. */
  private ViewGroup row(int list, int question) {
    ListView listView = (ListView) find(list);
    // populateItems creates the rows, so getChildAt(question) matches the question's position in
    // the list.
    shadowOf(listView).populateItems();
    return (ViewGroup) listView.getChildAt(question);
  }

  /** Skin answers, one option position (0-2) per question, clicked on the rows' radio buttons. */
  private void skin(int... positions) {
    // Position 0 picks option_1, 1 option_2 and 2 option_3. Answers start at question 0 and stop
    // after positions.length questions, so a shorter call leaves the later questions as they were.
    int[] buttons = {R.id.option_1, R.id.option_2, R.id.option_3};
    for (int q = 0; q < positions.length; q++) {
      row(SKIN, q).findViewById(buttons[positions[q]]).performClick();
      settle();
    }
  }

  /** The check box of an option in a stress or hair question row. */
  private CheckBox box(int list, int question, int option) {
    // Hair rows use the rb_ ids and stress rows the cb_ ids; both are read as CheckBox.
    int nested = list == HAIR ? R.id.lv_hair_test_question_option : R.id.lv_stress_test_question_option;
    int box = list == HAIR ? R.id.rb_question_option : R.id.cb_question_option;
    // The option is taken by its position among the nested option list's children, inside the
    // question row from row().
    ListView options = (ListView) row(list, question).findViewById(nested);
    return (CheckBox) options.getChildAt(option).findViewById(box);
  }

  /** Clicks the check boxes of one question's options, in order. */
  private void tick(int list, int question, int... options) {
    // Each click toggles, so an option listed twice ends unticked; on a single-choice hair
    // question a later tick replaces the earlier one.
    for (int option : options) {
      box(list, question, option).performClick();
      settle();
    }
  }

  private void assertToastAsksForAllAnswers() {
    // Compares with the most recent toast's text, showing that the result button refused to move
    // on.
    assertEquals(main.getString(R.string.medical_you_must_answer_all_questions_title),
        ShadowToast.getTextOfLatestToast());
  }

  private int badgeWidth(int id) {
    // The result screen gives the chosen age band's badge a larger layout width than the others,
    // which the comparisons rely on.
    return find(id).getLayoutParams().width;
  }

  @Test
  public void skinAgeShowsTheAnswersAgeBandAndRestarts() {
    open(R.id.medical_test_skinage_btn, R.id.skinage_test_start);
    // Options 0, 1 and 2 are the 20s, 30s and 40s bands; only questions 0-3 are answered, so
    // question 4 is still open and step 1 must stay.
    skin(1, 1, 1, 0);
    click(R.id.skinage_test_result_view_btn);
    assertToastAsksForAllAnswers();
    assertTrue(screen() instanceof MedicalTestSkinAgeFragmentStep1);

    // Answering question 4 with 20s gives three 30s votes against two 20s, so the band is 30s;
    // click() settles after the result button.
    row(SKIN, 4).findViewById(R.id.option_1).performClick();
    click(R.id.skinage_test_result_view_btn);
    assertTrue(screen() instanceof MedicalTestSkinAgeFragmentStep2);
    assertEquals("Skin age: 30s", text(R.id.tv_skin_test_result_title));
    assertTrue(text(R.id.tv_skin_test_result_note).startsWith("Your skin shows some signs"));
    // Only the 30s badge is widened; the 20s and 40s badges keep the same width.
    assertTrue(badgeWidth(R.id.rl_skin_test_result_age_30) > badgeWidth(R.id.rl_skin_test_result_age_20));
    assertEquals(badgeWidth(R.id.rl_skin_test_result_age_20), badgeWidth(R.id.rl_skin_test_result_age_40));

    click(R.id.skinage_test_restart_btn);
    assertTrue(screen() instanceof MedicalTestSkinAgeFragmentStep1);
    // All five radio groups report -1, RadioGroup's value for no checked button.
    for (int q = 0; q < 5; q++) {
      assertEquals(-1, ((RadioGroup) row(SKIN, q).findViewById(R.id.rg_skin_options)).getCheckedRadioButtonId());
    }
  }

  @Test
  public void skinAgeTakesTheMajorityAndOnATieTheYoungerBand() {
    open(R.id.medical_test_skinage_btn, R.id.skinage_test_start);
    skin(0);
    // Votes are now 40s, 40s, 40s, 30s, 20s: three for 40s, because re-answering question 0
    // replaces its vote.
    skin(2, 2, 2, 1, 0); // the first answer changed from 20s to 40s: it votes once
    click(R.id.skinage_test_result_view_btn);
    assertEquals("Skin age: 40s and over", text(R.id.tv_skin_test_result_title));
    assertTrue(badgeWidth(R.id.rl_skin_test_result_age_40) > badgeWidth(R.id.rl_skin_test_result_age_30));

    click(R.id.skinage_test_restart_btn);
    // 30s, 40s, 30s, 40s, 20s ties 30s and 40s at two votes each, and the younger 30s wins.
    skin(1, 2, 1, 2, 0);
    click(R.id.skinage_test_result_view_btn);
    assertEquals("Skin age: 30s", text(R.id.tv_skin_test_result_title));
  }

  @Test
  @Config(qualifiers = "ko")
  public void skinAgeInKoreanReadsTheKoreanQuiz() {
    // The ko qualifier loads Korean resources, so the first option label comes from the Korean
    // quiz text.
    open(R.id.medical_test_skinage_btn, R.id.skinage_test_start);
    assertEquals("잔주름 없음", ((RadioButton) row(SKIN, 0).findViewById(R.id.option_1)).getText().toString());
  }

  @Test
  public void stressShowsTheScoresResultAndThreeBars() {
    open(R.id.medical_test_stress_btn, R.id.stress_test_start);
    // Question 0 ends with options 0 and 2 ticked and question 2 with 0, 2 and 4: five ticks in
    // all, expected to read as moderate.
    tick(STRESS, 0, 0, 1, 2, 1); // the second one ticked, then cleared
    tick(STRESS, 2, 0, 2, 4);
    assertFalse(box(STRESS, 0, 1).isChecked());
    click(R.id.stress_test_result_view_btn);
    assertTrue(screen() instanceof MedicalTestStressFragmentStep2);
    assertEquals("Moderate stress", text(R.id.tv_stress_test_result_note));
    assertTrue(text(R.id.tv_stress_test_result_content).startsWith("You show several signs"));
    int[] bars = {R.id.stress_test_physical, R.id.stress_test_behavioral, R.id.stress_test_emotional};
    // Question 0 feeds the physical bar, question 1 the behavioural and question 2 the emotional;
    // each bar's maximum of 5 matches the five options of a question.
    int[] ticked = {2, 0, 3};
    for (int i = 0; i < 3; i++) {
      ProgressBar bar = (ProgressBar) find(bars[i]);
      assertEquals(5, bar.getMax());
      assertEquals(ticked[i], bar.getProgress());
    }

    // The stress result reuses the skin test's restart id; afterwards the check boxes start
    // cleared.
    click(R.id.skinage_test_restart_btn);
    assertTrue(screen() instanceof MedicalTestStressFragmentStep1);
    assertFalse(box(STRESS, 0, 0).isChecked());
  }

  @Test
  public void stressRangesAreLowerBoundsOfTheScore() {
    open(R.id.medical_test_stress_btn, R.id.stress_test_start);
    click(R.id.stress_test_result_view_btn);
    assertEquals("nothing ticked", "Low stress", text(R.id.tv_stress_test_result_note));

    click(R.id.skinage_test_restart_btn);
    // Two ticks each on questions 0 and 1 score 4, still low; with 5 reading moderate in the test
    // above, the moderate band starts above 4.
    tick(STRESS, 0, 0, 1);
    tick(STRESS, 1, 0, 1);
    click(R.id.stress_test_result_view_btn);
    assertEquals("Low stress", text(R.id.tv_stress_test_result_note));

    click(R.id.skinage_test_restart_btn);
    // All five options of two questions score 10, which reads high.
    tick(STRESS, 0, 0, 1, 2, 3, 4);
    tick(STRESS, 1, 0, 1, 2, 3, 4);
    click(R.id.stress_test_result_view_btn);
    assertEquals("High stress", text(R.id.tv_stress_test_result_note));
  }

  @Test
  public void hairLossShowsTheGeneralAndSpecialResultsAndRestarts() {
    open(R.id.medical_test_hairloss_btn, R.id.hairloss_test_start);
    // Period.between counts completed years, so the expected age only rises on the birthday.
    int age = Period.between(LocalDate.of(1990, 3, 15), LocalDate.now()).getYears();
    assertEquals(String.valueOf(age), ((EditText) find(R.id.et_hair_test_age)).getText().toString());
    tick(HAIR, 0, 0); // temples and crown (special)
    tick(HAIR, 1, 0); // slowly, over years (special)
    tick(HAIR, 2, 2); // family: 4
    tick(HAIR, 3, 2); // daily fall: 3
    tick(HAIR, 4, 0, 0); // habits, multiple choice: ticked and cleared, so unanswered
    // The habits question is unanswered, so the toast appears and step 1 stays.
    click(R.id.hairloss_test_result_view_btn);
    assertToastAsksForAllAnswers();
    assertTrue(screen() instanceof MedicalTestHairLossFragmentStep1);

    // Option 0 was cleared before, so ticking 0 and 1 gives habits 2; the general score is 4 + 3 +
    // 2 = 9, which reads high risk.
    tick(HAIR, 4, 0, 1); // habits: 1 + 1
    click(R.id.hairloss_test_result_view_btn);
    assertTrue(screen() instanceof MedicalTestHairLossFragmentStep2);
    // Temples and crown together with slow thinning over years match the pattern-thinning special
    // result.
    assertEquals("Hair loss pattern", text(R.id.tv_hair_test_special_title));
    assertEquals("Pattern thinning", text(R.id.tv_hair_test_special_result_title));
    assertTrue(text(R.id.tv_hair_test_special_result_content).startsWith("Slow thinning"));
    assertEquals("Hair loss risk", text(R.id.tv_hair_test_general_title));
    assertEquals("High risk", text(R.id.tv_hair_test_general_result_title));
    assertTrue(text(R.id.tv_hair_test_general_result_content).startsWith("Your risk of hair loss is high"));

    click(R.id.skinage_test_restart_btn);
    assertTrue(screen() instanceof MedicalTestHairLossFragmentStep1);
    assertFalse(box(HAIR, 0, 0).isChecked());
  }

  @Test
  public void hairLossWithoutAStoredBirthdayStartsAtAgeZero() {
    // The stub server answers the user info request with 200 and an empty userInfo, so no birthday
    // is known and the age field shows 0.
    answer("/user/getInfo", call -> Reply.of("200").with("userInfo", new Reply()));
    open(R.id.medical_test_hairloss_btn, R.id.hairloss_test_start);
    assertEquals("0", ((EditText) find(R.id.et_hair_test_age)).getText().toString());
  }

  @Test
  public void hairLossSingleChoiceKeepsTheLastTickMultiChoiceAddsAllAndNoSpecialMatch() {
    open(R.id.medical_test_hairloss_btn, R.id.hairloss_test_start);
    tick(HAIR, 0, 0); // temples and crown
    tick(HAIR, 1, 1); // over the last few months: no combination has both
    tick(HAIR, 2, 2, 1); // family: 4, then 2 instead
    // The family question is single choice: ticking option 1 unticks option 2.
    assertFalse(box(HAIR, 2, 2).isChecked());
    assertTrue(box(HAIR, 2, 1).isChecked());
    tick(HAIR, 3, 0); // daily fall: 0
    tick(HAIR, 4, 0, 1, 2); // habits: 1 + 1 + 1
    click(R.id.hairloss_test_result_view_btn);
    // 2 + 0 + 3 = 5 reads moderate, while 9 in the test above reads high.
    assertEquals("score 2 + 0 + 3", "Moderate risk", text(R.id.tv_hair_test_general_result_title));
    // Temples and crown with thinning over the last few months match no special combination, so
    // the no-match title shows.
    assertEquals(main.getString(R.string.medical_hair_special_no_match_title),
        text(R.id.tv_hair_test_special_result_title));
  }
}
