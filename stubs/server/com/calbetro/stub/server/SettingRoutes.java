// Part of the stand-in REST server (see ApiServer): the settings calls. Profile update, units,
// language, device code, password change; the device check that waits for the scale's upload,
// the device's members, deleting an account, a device's room readings or a user's measurements;
// and the notice list from the "notices" key of content.json.
package com.calbetro.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SettingRoutes {

  /** A device code as the scale reports it: 11 letters or digits. */
  private static final String DEVICE_CODE = "[A-Za-z0-9]{11}";

  static void register(ApiServer server) {
    Store store = server.store;

    // Profile and body values, sent as query parameters of a POST.
    server.userRoute("/user/update", (call, user) -> {
      synchronized (store) {
        user.user_name = call.param("name");
        user.user_nickname = call.param("nickname");
        user.user_gender = call.param("gender");
        user.user_birthday = orNull(call.param("birthday"));
        user.user_picture_url = orNull(call.param("user_picture_url"));
        user.language = call.intParam("language", user.language);
        user.body.user_height = call.floatParam("body_height", user.body.user_height);
        user.body.user_weight = call.floatParam("body_weight", user.body.user_weight);
        user.body.user_waist = call.floatParam("body_waist", user.body.user_waist);
        user.body.user_hip = call.floatParam("body_hip", user.body.user_hip);
      }
      return Reply.of("200");
    });

    server.userRoute("/user/reqSetUnitInfo", (call, user) -> {
      synchronized (store) {
        user.units.height = call.intParam("height", user.units.height);
        user.units.weight = call.intParam("weight", user.units.weight);
        user.units.temperature = call.intParam("temperature", user.units.temperature);
        user.units.waist = call.intParam("waist", user.units.waist);
        user.units.hips = call.intParam("hips", user.units.hips);
      }
      return Reply.of("200");
    });

    server.userRoute("/user/reqChangeLang", (call, user) -> {
      int language = call.intParam("user_lang", 0);
      if (language < 1 || language > 4) {
        return Reply.of("400");
      }
      user.language = language;
      return Reply.of("200");
    });

    // A code that is not 11 letters or digits, as the scale reports its serial, is refused.
    server.userRoute("/user/reqSetDeviceCode", (call, user) -> {
      String code = call.param("device_code");
      if (code == null || !code.trim().matches(DEVICE_CODE)) {
        return Reply.of("400");
      }
      user.device_code = code.trim().toUpperCase(Locale.ROOT);
      return Reply.of("200");
    });

    server.userRoute("/user/reqChangePw", (call, user) -> {
      String current = call.param("certificated_pw");
      String next = call.param("new_pw");
      if (user.password == null || !user.password.equals(current)) {
        return Reply.of("400");
      }
      if (next == null || next.isEmpty()) {
        return Reply.of("400");
      }
      user.password = next;
      return Reply.of("200");
    });

    // The user and everything kept for them.
    server.route("/user/deleteaccount", call -> {
      long seq = call.longParam("user_seq", 0);
      synchronized (store) {
        Store.User user = store.user(seq);
        if (user == null) {
          return Reply.of("404");
        }
        store.users.remove(user);
        store.measurements.removeIf(m -> m.user_seq == seq);
        store.goals.removeIf(g -> String.valueOf(seq).equals(g.user_seq));
      }
      return Reply.of("200");
    });

    server.route("/user/initdata", call -> {
      long seq = call.longParam("user_seq", 0);
      synchronized (store) {
        if (store.user(seq) == null) {
          return Reply.of("404");
        }
        store.measurements.removeIf(m -> m.user_seq == seq);
      }
      return Reply.of("200");
    });

    // 200 once the scale has uploaded a measurement on that device at or after measure_moment.
    server.route("/device/deviceLogin", call -> {
      String dev = call.param("dev");
      long since = call.longParam("measure_moment", Long.MAX_VALUE);
      synchronized (store) {
        for (Store.Measurement m : store.measurements) {
          if (dev != null && dev.trim().equalsIgnoreCase(m.device_code)
              && (m.measure_moment >= since || registeredMillis(m) >= since)) {
            return Reply.of("200");
          }
        }
      }
      return Reply.of("404");
    });

    // The users registered on the device.
    server.route("/device/getUserLoginList", call -> {
      String dev = call.param("dev");
      List<Store.User> list = new ArrayList<>();
      synchronized (store) {
        for (Store.User user : store.users) {
          if (dev != null && dev.trim().equalsIgnoreCase(user.device_code)) {
            list.add(user);
          }
        }
      }
      return Reply.of("200").with("userInfo", list);
    });

    // The temperature and humidity readings of the user's device.
    server.route("/device/deleteDevice", call -> {
      synchronized (store) {
        Store.User user = store.user(call.longParam("user_seq", 0));
        if (user == null || user.device_code == null) {
          return Reply.of("404");
        }
        store.environments.removeIf(e -> user.device_code.equalsIgnoreCase(e.device_code));
      }
      return Reply.of("200");
    });

    // Notices of the language asked for (an entry without "language" is for all), newest first.
    server.route("/device/getNoticeList", call -> {
      int lang = call.intParam("lang", 1);
      List<JsonObject> list = new ArrayList<>();
      JsonElement notices = store.content().get("notices");
      if (notices instanceof JsonArray) {
        for (JsonElement element : (JsonArray) notices) {
          JsonObject notice = element.getAsJsonObject();
          if (!notice.has("language") || notice.get("language").getAsInt() == lang) {
            list.add(notice);
          }
        }
      }
      list.sort(Comparator.comparingLong(
          (JsonObject n) -> n.has("modified_time") ? n.get("modified_time").getAsLong() : 0)
          .reversed());
      return Reply.of("200").with("list", list);
    });
  }

  private static String orNull(String value) {
    return value == null || "null".equals(value) || value.isEmpty() ? null : value;
  }

  /** The measurement's registration time in ms, from the yyyyMMddHHmmss (GMT) that HomeRoutes writes. */
  private static long registeredMillis(Store.Measurement m) {
    return HomeRoutes.gmtMoment(m.registered_moment, Long.MIN_VALUE);
  }
}
