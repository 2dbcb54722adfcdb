/*
 * Checks the temperature and humidity screen opened from Home's area, for a fresh user whose
 * device has environment readings on the server. The screen first shows the readings in the user's
 * temperature unit, then as humidity, then as weekly averages. Each step clicks a control and
 * waits in expectGraph for the points to settle before it reads the labels.
 */
package com.calbetro.wellet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.calbetro.stub.server.Store;
import com.calbetro.wellet.activities.MainActivity;
import com.calbetro.wellet.common.UserManager;
import com.calbetro.welletbluetooth.R;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;

public class TempHumFragmentTest extends TrendAreaTestBase {

  /**
   * Stores one reading at noon local time on that day, tied to the device code, so each day gets
   * exactly one point.
   */
  private static void reading(String device, LocalDate day, float temperature, float humidity) {
    Store.Environment e = new Store.Environment();
    e.device_code = device;
    e.registered = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    e.temperature = temperature;
    e.humidity = humidity;
    server.store.environments.add(e);
  }

  @Test
  public void homeAreaOpensDailyTemperatureInTheUsersUnitThenHumidityAndWeeks() {
    Store.User user = newUser();
    // Three days of last week (Monday to Wednesday), the latest reading today.
    LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1);
    reading(user.device_code, monday, 20, 40);
    reading(user.device_code, monday.plusDays(1), 22, 50);
    reading(user.device_code, monday.plusDays(2), 24, 60);
    reading(user.device_code, LocalDate.now(), 30, 70);
    // Temperature unit 1 is Fahrenheit, so the Celsius readings convert as 20 → 68.00, 22 → 71.60,
    // 24 → 75.20 and 30 → 86.00.
    MainActivity main = logIn(user, 0, 1);
    // Taps the area only after the environment data has reached the cache.
    waitFor(() -> UserManager.getInstance(main).getUserEnvironment() != null);
    find(screen(main), R.id.home_temp_hum_area).performClick();
    Fragment tempHum = screen(main);
    assertTrue(tempHum instanceof TempHumFragment);

    expectGraph(tempHum, "68.00, 71.60, 75.20, 86.00");
    // The average is (68 + 71.6 + 75.2 + 86) / 4 = 75.2, and the current value is today's 30 °C
    // reading.
    assertEquals("75.2", text(tempHum, R.id.temp_average_value_id));
    assertEquals("℉", text(tempHum, R.id.average_unit));
    assertEquals("86.0", text(tempHum, R.id.temp_current_value_id));
    assertEquals("℉", text(tempHum, R.id.current_unit));

    find(tempHum, R.id.temp_humidity_btn).performClick();
    expectGraph(tempHum, "40.00, 50.00, 60.00, 70.00");
    // Humidity average: (40 + 50 + 60 + 70) / 4 = 55.0.
    assertEquals("55.0", text(tempHum, R.id.temp_average_value_id));
    assertEquals("%", text(tempHum, R.id.average_unit));
    assertEquals("70.0", text(tempHum, R.id.temp_current_value_id));

    find(tempHum, R.id.temp_graph_week_id).performClick();
    // Last week's humidity averages (40 + 50 + 60) / 3 = 50 and this week's is 70, and their mean
    // gives the 60.0 average.
    expectGraph(tempHum, "50.00, 70.00");
    assertEquals("60.0", text(tempHum, R.id.temp_average_value_id));
  }
}
