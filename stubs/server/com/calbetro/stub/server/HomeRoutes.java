// Part of the stand-in REST server (see ApiServer): the main screen's calls (push registration,
// the latest measurement, user info, the current goal, the room reading, the newest notice and
// the daily health message) and what the scale's upload sends (a measurement, a room reading).
package com.calbetro.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class HomeRoutes {

  static void register(ApiServer server) {
    Store store = server.store;

    // The push registration id of a user's phone.
    server.route("/user/regGCM", call -> {
      String registrationId = call.param("registration_id");
      Store.User user = store.user(call.longParam("user_seq", 0));
      if (user == null || registrationId == null || registrationId.isEmpty()) {
        return Reply.of("404");
      }
      synchronized (store) {
        user.gcm_id = registrationId;
      }
      return Reply.of("200");
    });

    // The user's latest measurement; 501 when there is none yet.
    server.userRoute("/user/getMeasurement", (call, user) -> {
      Store.Measurement latest = latestMeasurement(store, user.user_seq);
      return latest == null ? Reply.of("501") : Reply.of("200").with("data", latest);
    });

    server.userRoute("/user/getInfo", (call, user) -> {
      Reply info = new Reply()
          .with("user_seq", user.user_seq)
          .with("user_email", user.user_email)
          .with("user_name", user.user_name)
          .with("user_nickname", user.user_nickname)
          .with("user_birthday", user.user_birthday)
          .with("user_picture_url", user.user_picture_url)
          .with("user_gender", user.user_gender)
          .with("user_height", user.body.user_height)
          .with("user_weight", user.body.user_weight)
          .with("user_waist", user.body.user_waist)
          .with("user_hip", user.body.user_hip);
      return Reply.of("200").with("userInfo", info);
    });

    // The current goal (the user's last one); without one, goal_type and the goal values are -1.
    server.userRoute("/user/getGoal", (call, user) -> {
      Store.Goal goal = currentGoal(store, user.user_seq);
      if (goal == null) {
        goal = new Store.Goal();
        goal.user_seq = String.valueOf(user.user_seq);
        goal.goal_type = -1;
        goal.goal_bmi = -1;
        goal.goal_weight = -1;
        goal.goal_fat = -1;
        goal.goal_muscle = -1;
      }
      return Reply.of("200").with("userGoal", goal);
    });

    // The latest room reading the scale with this code sent; 501 when there is none yet.
    server.route("/user/getUserEnvironment", call -> {
      String deviceCode = call.param("device_code");
      Store.Environment latest = null;
      synchronized (store) {
        for (Store.Environment e : store.environments) {
          if (e.device_code != null && e.device_code.equals(deviceCode)
              && (latest == null || e.registered >= latest.registered)) {
            latest = e;
          }
        }
      }
      if (latest == null) {
        return Reply.of("501");
      }
      Reply info = new Reply().with("temperature", latest.temperature)
          .with("humidity", latest.humidity);
      return Reply.of("200").with("info", info);
    });

    // The newest notice (highest seq) of content.json's "notices", one list for every language.
    server.route("/device/getLastNotice", call -> {
      JsonObject newest = null;
      for (JsonElement element : store.content().getAsJsonArray("notices")) {
        JsonObject notice = element.getAsJsonObject();
        if (newest == null || notice.get("seq").getAsInt() > newest.get("seq").getAsInt()) {
          newest = notice;
        }
      }
      return newest == null ? Reply.of("501") : Reply.of("200").with("info", newest);
    });

    server.userRoute("/user/getHealthMsg", (call, user) -> {
      return healthMessage(store.content().getAsJsonObject("health"), user,
          latestMeasurement(store, user.user_seq));
    });

    // The scale's upload of one measurement: use=user_seq, dev=the scale's code, wei, bmi, fat,
    // fap (fat percent), ffm, mus, imp, mea (yyyyMMddHHmmss in GMT). A user_seq of no known user
    // stores the measurement as unknown (user_seq 0) for the scale.
    server.route("/scaleMeasurement/register", call -> {
      float weight = call.floatParam("wei", 0);
      if (weight <= 0) {
        return Reply.of("400");
      }
      Store.Measurement m = new Store.Measurement();
      Store.User user = store.user(call.longParam("use", 0));
      m.user_seq = user == null ? 0 : user.user_seq;
      m.device_code = call.param("dev");
      m.weight = weight;
      m.bmi = call.floatParam("bmi", 0);
      m.fat = call.floatParam("fat", 0);
      m.fat_percent = call.floatParam("fap", m.fat);
      m.ffm = call.floatParam("ffm", 0);
      if (m.ffm <= 0) {
        // The app sends no fat-free mass (0.000): it is the weight less the fat.
        m.ffm = weight * (1 - m.fat_percent / 100f);
      }
      m.muscle = call.floatParam("mus", 0);
      m.impedance = call.floatParam("imp", 0);
      long now = System.currentTimeMillis();
      m.measure_moment = gmtMoment(call.param("mea"), now);
      m.registered_moment = gmt().format(new Date(now));
      synchronized (store) {
        m.measurement_seq = store.nextSeq();
        store.measurements.add(m);
      }
      return Reply.of("200");
    });

    // The scale's upload of a room reading: dev=the device code, temp, hum.
    server.route("/device/regEnvironment", call -> {
      String deviceCode = call.param("dev");
      if (deviceCode == null || call.param("temp") == null || call.param("hum") == null) {
        return Reply.of("400");
      }
      Store.Environment e = new Store.Environment();
      e.device_code = deviceCode;
      e.registered = System.currentTimeMillis();
      e.temperature = call.floatParam("temp", 0);
      e.humidity = call.floatParam("hum", 0);
      synchronized (store) {
        store.environments.add(e);
      }
      return Reply.of("200");
    });
  }

  static Store.Measurement latestMeasurement(Store store, long userSeq) {
    List<Store.Measurement> list = store.measurementsOf(userSeq);
    return list.isEmpty() ? null : list.get(0);
  }

  static Store.Goal currentGoal(Store store, long userSeq) {
    Store.Goal current = null;
    synchronized (store) {
      for (Store.Goal goal : store.goals) {
        if (String.valueOf(userSeq).equals(goal.user_seq)) {
          current = goal;
        }
      }
    }
    return current;
  }

  private static SimpleDateFormat gmt() {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }

  static long gmtMoment(String value, long orElse) {
    if (value == null) {
      return orElse;
    }
    try {
      return gmt().parse(value.trim()).getTime();
    } catch (ParseException e) {
      return orElse;
    }
  }

  /**
   * Today's message and the warnings for the user's latest measurement, from content.json's
   * "health": a message whose bmi range holds the measured BMI (one without a range when nothing
   * was measured), changing with the day when several fit; and every warning whose range holds
   * its measured value (bmi, fat_percent, or muscle_percent = muscle / weight), for the user's
   * gender when it names one.
   */
  static Reply healthMessage(JsonObject health, Store.User user, Store.Measurement m) {
    List<JsonObject> fitting = new ArrayList<>();
    List<JsonObject> general = new ArrayList<>();
    for (JsonElement element : health.getAsJsonArray("messages")) {
      JsonObject message = element.getAsJsonObject();
      boolean ranged = message.has("bmi_min") || message.has("bmi_max");
      if (!ranged) {
        general.add(message);
      } else if (m != null && inRange(message, "bmi_min", "bmi_max", m.bmi)) {
        fitting.add(message);
      }
    }
    if (fitting.isEmpty()) {
      fitting = general;
    }
    if (fitting.isEmpty()) {
      return Reply.of("501");
    }
    long day = System.currentTimeMillis() / (24L * 3600L * 1000L);
    JsonObject message = fitting.get((int) (day % fitting.size()));
    Reply msg = new Reply()
        .with("health_info_seq", message.get("seq").getAsLong())
        .with("health_info_title", message.get("title").getAsString())
        .with("health_info_summary", message.get("summary").getAsString())
        .with("health_info_detail", message.get("detail").getAsString())
        .with("health_info_division", message.get("division").getAsInt())
        .with("health_info_lang", 2);

    List<Reply> warnings = new ArrayList<>();
    if (m != null) {
      JsonArray all = health.getAsJsonArray("warnings");
      for (JsonElement element : all) {
        JsonObject warning = element.getAsJsonObject();
        if (warning.has("gender") && !warning.get("gender").getAsString()
            .equalsIgnoreCase(String.valueOf(user.user_gender))) {
          continue;
        }
        String metric = warning.get("metric").getAsString();
        float value;
        if ("bmi".equals(metric)) {
          value = m.bmi;
        } else if ("fat_percent".equals(metric)) {
          value = m.fat_percent;
        } else if ("muscle_percent".equals(metric) && m.weight > 0) {
          value = m.muscle / m.weight * 100f;
        } else {
          continue;
        }
        if (value > 0 && inRange(warning, "min", "max", value)) {
          warnings.add(new Reply()
              .with("seq", warning.get("seq").getAsLong())
              .with("title", warning.get("title").getAsString())
              .with("category", warning.get("category").getAsInt())
              .with("language", 2));
        }
      }
    }
    return Reply.of("200").with("healthMsg", msg).with("healthWarn", warnings);
  }

  /** min inclusive, max exclusive; a missing bound is open. */
  private static boolean inRange(JsonObject o, String min, String max, float value) {
    return (!o.has(min) || value >= o.get(min).getAsFloat())
        && (!o.has(max) || value < o.get(max).getAsFloat());
  }
}
