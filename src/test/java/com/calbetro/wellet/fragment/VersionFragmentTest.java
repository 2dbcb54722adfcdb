/*
 * Checks the General settings screens: the version label, the notice list with its expanding rows,
 * and the terms and privacy texts. Each screen is reached through SettingScreens' click and open
 * helpers.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calbetro.welletbluetooth.R;

import org.junit.Test;

import java.time.Duration;

public class VersionFragmentTest extends SettingScreens {

  /**
   * Reads a label inside one row rather than in the whole activity, because every row uses the
   * same ids.
   */
  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void theVersionAndTheNoticesShowNewestFirstAndARowExpands() {
    openSettings(seedUser());
    click(R.id.setting_general_btn);
    assertEquals("V.1.6.6", text(R.id.fragment_setting_version_name));
    open(R.id.setting_version, VersionFragment.class);
    RecyclerView list = main.findViewById(R.id.version_view_recycler);
    // Four rows: a header with the version name, then the notices newest first, from seq 3 at row
    // 1 down to the oldest at row 3.
    waitFor(() -> list.getChildCount() == 4);
    assertEquals("V.1.6.6", text(list.getChildAt(0), R.id.version_view_version_name));
    View row = list.getChildAt(1);
    assertEquals("3", text(row, R.id.version_view_seq));
    assertEquals("Version 1.6.6", text(row, R.id.version_view_title));
    assertEquals("2024/07/01", text(row, R.id.version_view_modified_time));
    assertEquals("Welcome to Wellet", text(list.getChildAt(3), R.id.version_view_title));

    View detail = row.findViewById(R.id.version_view_detail_container);
    assertEquals(0, detail.getHeight());
    row.findViewById(R.id.version_view_trigger).performClick();
    // 600 ms of clock lets the expand animation finish. Once open, the container matches the
    // detail's full height, and a second tap collapses it back to 0.
    advance(Duration.ofMillis(600));
    assertTrue(detail.getHeight() > 0);
    assertEquals(row.findViewById(R.id.version_view_detail).getHeight(), detail.getHeight());
    row.findViewById(R.id.version_view_trigger).performClick();
    advance(Duration.ofMillis(600));
    assertEquals(0, detail.getHeight());
  }

  @Test
  public void theTermsAndThePolicyShowTheirTexts() {
    openSettings(seedUser());
    click(R.id.setting_general_btn);
    open(R.id.setting_stipulation, StipulationFragment.class);
    open(R.id.stipulation_terms, TermsFragment.class);
    waitFor(() -> text(R.id.term).startsWith("Terms of use."));
    ((View) main.findViewById(R.id.common_menu_id).getParent()).performClick();
    waitFor(() -> current() instanceof StipulationFragment);
    open(R.id.stipulation_policy, PolicyFragment.class);
    waitFor(() -> text(R.id.policy).startsWith("Privacy policy."));
  }
}
