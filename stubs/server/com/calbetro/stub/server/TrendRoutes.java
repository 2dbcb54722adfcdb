// Part of the stand-in REST server (see ApiServer): the trend graphs of a user's measurements
// (every measurement, or averages by week or by month), the device's unassigned measurements,
// deleting and claiming a measurement, and the device's temperature/humidity graphs (averages by
// day or by week). Everything is computed from what the Store holds.
package com.calbetro.stub.server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class TrendRoutes {

  /** One point of the temperature/humidity graphs, in TempHumEntity's shape. */
  static class TempHum {
    float temp;
    float hum;
    String device_code;
    long registered_moment;
  }

  static void register(ApiServer server) {
    Store store = server.store;

    // Daily: every measurement, oldest first (the app counts ups and downs between days itself).
    server.userRoute("/scaleMeasurement/getGraphDaily", (call, user) -> graph(store, user, null));

    // Weekly: one point per week (Monday to Sunday) holding the week's averages.
    server.userRoute("/scaleMeasurement/getGraphWeekly", (call, user) -> graph(store, user,
        day -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))));

    // Monthly (the app's "all"): one point per calendar month holding its averages.
    server.userRoute("/scaleMeasurement/getGraphMonthly", (call, user) -> graph(store, user,
        day -> day.withDayOfMonth(1)));

    // The measurements the device uploaded for no user (user_seq 0), newest first.
    server.route("/scaleMeasurement/getUnknowns", call -> {
      String device = call.param("device_code");
      List<Store.Measurement> list = new ArrayList<>();
      synchronized (store) {
        for (Store.Measurement m : store.measurements) {
          if (m.user_seq == 0 && device != null && device.equals(m.device_code)) {
            list.add(m);
          }
        }
      }
      list.sort(Comparator.comparingLong((Store.Measurement m) -> m.measure_moment).reversed());
      return Reply.of("200").with("list", list);
    });

    // Removes a measurement; user_seq must be the one it belongs to (0 for an unassigned one).
    server.route("/scaleMeasurement/delete", call -> {
      long userSeq = call.longParam("user_seq", -1);
      synchronized (store) {
        Store.Measurement m = measurement(store, call.longParam("measurement_seq", -1));
        if (m == null) {
          return Reply.of("404");
        }
        if (m.user_seq != userSeq) {
          return Reply.of("403");
        }
        store.measurements.remove(m);
      }
      return Reply.of("200");
    });

    // Gives an unassigned measurement to the user.
    server.route("/scaleMeasurement/setUnknown", call -> {
      long userSeq = call.longParam("user_seq", 0);
      synchronized (store) {
        Store.Measurement m = measurement(store, call.longParam("measurement_seq", -1));
        if (m == null || store.user(userSeq) == null) {
          return Reply.of("404");
        }
        if (m.user_seq != 0) {
          return Reply.of("409");
        }
        m.user_seq = userSeq;
      }
      return Reply.of("200");
    });

    server.route("/user/getEnvGraphDaily", call -> envGraph(store, call, day -> day));

    server.route("/user/getEnvGraphWeekly", call -> envGraph(store, call,
        day -> day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))));
  }

  private static Store.Measurement measurement(Store store, long seq) {
    for (Store.Measurement m : store.measurements) {
      if (m.measurement_seq == seq) {
        return m;
      }
    }
    return null;
  }

  private static LocalDate day(long millis) {
    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
  }

  /**
   * The user's measurements oldest first; with a period, one point per period that has any, its
   * values the period's averages and its moment that of the period's latest measurement.
   */
  private static Reply graph(Store store, Store.User user, Function<LocalDate, LocalDate> period) {
    List<Store.Measurement> all = store.measurementsOf(user.user_seq);
    all.sort(Comparator.comparingLong(m -> m.measure_moment));
    if (period == null) {
      return Reply.of("200").with("list", all);
    }
    Map<LocalDate, List<Store.Measurement>> groups = new LinkedHashMap<>();
    for (Store.Measurement m : all) {
      groups.computeIfAbsent(period.apply(day(m.measure_moment)), k -> new ArrayList<>()).add(m);
    }
    List<Store.Measurement> list = new ArrayList<>();
    for (List<Store.Measurement> group : groups.values()) {
      Store.Measurement last = group.get(group.size() - 1);
      Store.Measurement point = new Store.Measurement();
      point.measurement_seq = last.measurement_seq;
      point.user_seq = last.user_seq;
      point.device_code = last.device_code;
      point.measure_moment = last.measure_moment;
      point.registered_moment = last.registered_moment;
      for (Store.Measurement m : group) {
        point.weight += m.weight / group.size();
        point.bmi += m.bmi / group.size();
        point.fat += m.fat / group.size();
        point.fat_percent += m.fat_percent / group.size();
        point.muscle += m.muscle / group.size();
        point.ffm += m.ffm / group.size();
        point.impedance += m.impedance / group.size();
      }
      list.add(point);
    }
    return Reply.of("200").with("list", list);
  }

  /**
   * The device's readings, oldest first, one point per period with the period's average
   * temperature and humidity, stamped with the period's first day; avg_temp is the mean of all.
   */
  private static Reply envGraph(Store store, Call call, Function<LocalDate, LocalDate> period) {
    String device = call.param("device_code");
    List<Store.Environment> readings = new ArrayList<>();
    synchronized (store) {
      for (Store.Environment e : store.environments) {
        if (device != null && device.equals(e.device_code)) {
          readings.add(e);
        }
      }
    }
    readings.sort(Comparator.comparingLong(e -> e.registered));
    Map<LocalDate, List<Store.Environment>> groups = new LinkedHashMap<>();
    float sum = 0;
    for (Store.Environment e : readings) {
      groups.computeIfAbsent(period.apply(day(e.registered)), k -> new ArrayList<>()).add(e);
      sum += e.temperature;
    }
    List<TempHum> list = new ArrayList<>();
    for (Map.Entry<LocalDate, List<Store.Environment>> group : groups.entrySet()) {
      TempHum point = new TempHum();
      point.device_code = device;
      point.registered_moment =
          group.getKey().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
      for (Store.Environment e : group.getValue()) {
        point.temp += e.temperature / group.getValue().size();
        point.hum += e.humidity / group.getValue().size();
      }
      list.add(point);
    }
    String average = readings.isEmpty() ? "0" : String.valueOf(sum / readings.size());
    return Reply.of("200").with("avg_temp", average).with("list", list);
  }
}
