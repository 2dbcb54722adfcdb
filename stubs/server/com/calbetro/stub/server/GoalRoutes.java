// Part of the stand-in REST server (see ApiServer): goals, balance tips and obesity age. It stores
// the goal the balance setting sends (user/getGoal answers a user's last one), lays the exercise
// and biological tips of content.json over the current goal's weeks, and computes obesity, body-fat
// and abdominal ages from the user's birthday, body values, measurements and goals.
//
// The ages are differences in years from the user's real age, one decimal:
//   obesity age   = 1.5 x (BMI - goal BMI)
//   body-fat age  = 0.5 x (body fat % - goal body fat %)   (the goal's fat is a percentage, see
//                   GoalCalculation; a measurement without fat % uses fat mass / weight x 100)
//   abdominal age = 50 x (waist / hip - 0.90 for men, 0.85 for women); 0 without waist and hip
// user/getBiologicalAge uses the latest measurement and the current goal; user/getBiologicalAgeLog
// gives one entry per finished goal (end passed), from the last measurement up to its end, or the
// values sent with the goal when there is none. "501" when there is nothing to compute from.
package com.calbetro.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GoalRoutes {

  static final long WEEK = 7L * 24 * 60 * 60 * 1000;

  static void register(ApiServer server) {
    Store store = server.store;

    // Params as BalanceSettingFragmentStep2 sends them; latest_* only when the app had a measurement.
    server.userRoute("/user/regGoal", (call, user) -> {
      long start = call.longParam("goal_start", 0);
      long end = call.longParam("goal_end", 0);
      if (start <= 0 || end < start) {
        return Reply.of("400");
      }
      Store.Goal goal = new Store.Goal();
      goal.goal_seq = store.nextSeq();
      goal.user_seq = String.valueOf(user.user_seq);
      goal.goal_type = call.intParam("goal_type", 0);
      goal.goal_bmi = call.floatParam("goal_bmi", 0);
      goal.goal_weight = call.floatParam("goal_weight", 0);
      goal.goal_fat = call.floatParam("goal_fat", 0);
      goal.goal_muscle = call.floatParam("goal_muscle", 0);
      goal.goal_start = start;
      goal.goal_end = end;
      goal.goal_registered_moment = System.currentTimeMillis();
      goal.latest_registered_moment = call.longParam("latest_measure_moment", 0);
      goal.latest_bmi = call.floatParam("latest_bmi", 0);
      goal.latest_weight = call.floatParam("latest_weight", 0);
      goal.latest_fat = call.floatParam("latest_fat", 0);
      goal.latest_muscle = call.floatParam("latest_muscle", 0);
      synchronized (store) {
        store.goals.add(goal);
      }
      return Reply.of("200");
    });

    // One item a week of the current goal, from the "exercises" of its goal type, in turn.
    server.userRoute("/user/getExercise", (call, user) -> {
      Store.Goal goal = currentGoal(store, user.user_seq);
      List<JsonObject> texts = new ArrayList<>();
      for (JsonElement e : store.content().getAsJsonArray("exercises")) {
        if (goal != null && e.getAsJsonObject().get("goal_type").getAsInt() == goal.goal_type) {
          texts.add(e.getAsJsonObject());
        }
      }
      if (goal == null || texts.isEmpty()) {
        return Reply.of("501");
      }
      int weeks = weeks(goal);
      List<Reply> list = new ArrayList<>();
      for (int i = 0; i < weeks; i++) {
        JsonObject text = texts.get(i % texts.size());
        float part = (i + 1) / (float) weeks;
        list.add(new Reply()
            .with("seq", goal.goal_seq * 1000 + i + 1)
            .with("division", text.get("division").getAsInt())
            .with("title", text.get("title").getAsString())
            .with("detail", text.get("detail").getAsString())
            .with("imageUrl", "")
            .with("startTime", goal.goal_start + i * WEEK)
            .with("endTime", goal.goal_start + (i + 1) * WEEK - 1)
            .with("weeklyNumber", i + 1)
            .with("weightEffect", text.get("weightEffect").getAsInt())
            .with("fatEffect", text.get("fatEffect").getAsInt())
            .with("muscleEffect", text.get("muscleEffect").getAsInt())
            // Where the week should end up: a straight line from the values sent with the goal.
            .with("weight", toward(goal.latest_weight, goal.goal_weight, part))
            .with("bodyFat", toward(goal.latest_fat, goal.goal_fat, part))
            .with("muscle", toward(goal.latest_muscle, goal.goal_muscle, part)));
      }
      return Reply.of("200").with("list", list);
    });

    // One note a week of the current goal, from "biological", in turn.
    server.userRoute("/user/getBiological", (call, user) -> {
      Store.Goal goal = currentGoal(store, user.user_seq);
      JsonArray texts = store.content().getAsJsonArray("biological");
      if (goal == null || texts.size() == 0) {
        return Reply.of("501");
      }
      int weeks = weeks(goal);
      List<Reply> list = new ArrayList<>();
      for (int i = 0; i < weeks; i++) {
        JsonObject text = texts.get(i % texts.size()).getAsJsonObject();
        list.add(new Reply()
            .with("seq", goal.goal_seq * 1000 + i + 1)
            .with("category", text.get("category").getAsInt())
            .with("title", text.get("title").getAsString())
            .with("detail", text.get("detail").getAsString())
            .with("imageUrl", "")
            .with("startTime", goal.goal_start + i * WEEK)
            .with("endTime", goal.goal_start + (i + 1) * WEEK - 1)
            .with("weeklyNumber", i + 1));
      }
      return Reply.of("200").with("list", list);
    });

    server.userRoute("/user/getBiologicalAge", (call, user) -> {
      Store.Goal goal = currentGoal(store, user.user_seq);
      List<Store.Measurement> measurements = store.measurementsOf(user.user_seq);
      if (goal == null || measurements.isEmpty()) {
        return Reply.of("501");
      }
      Store.Measurement latest = measurements.get(0);
      float[] ages = ages(user, goal, latest.bmi, fatPercent(latest));
      String analysis = analysis(store.content().getAsJsonObject("obesity"), ages);
      Reply info = new Reply()
          .with("user_seq", user.user_seq)
          .with("user_age", age(user.user_birthday, System.currentTimeMillis()))
          .with("goal_seq", goal.goal_seq)
          .with("obesity_age", ages[0])
          .with("body_fat_age", ages[1])
          .with("abdominal_obesity_age", ages[2])
          .with("analysis_result", analysis)
          .with("measure_moment", latest.measure_moment)
          .with("goal_start", goal.goal_start)
          .with("goal_end", goal.goal_end);
      return Reply.of("200").with("info", Collections.singletonList(info));
    });

    // Newest finished goal first.
    server.userRoute("/user/getBiologicalAgeLog", (call, user) -> {
      long now = System.currentTimeMillis();
      List<Store.Measurement> measurements = store.measurementsOf(user.user_seq);
      List<Reply> list = new ArrayList<>();
      for (Store.Goal goal : goalsOf(store, user.user_seq)) {
        if (goal.goal_end > now) {
          continue;
        }
        Store.Measurement last = null;
        for (Store.Measurement m : measurements) {
          if (m.measure_moment <= goal.goal_end) {
            last = m;
            break;
          }
        }
        float bmi = last != null ? last.bmi : goal.latest_bmi;
        float fat = last != null ? fatPercent(last) : goal.latest_fat;
        long moment = last != null ? last.measure_moment : goal.latest_registered_moment;
        list.add(0, new Reply()
            .with("obesity_age", ages(user, goal, bmi, fat)[0])
            .with("user_age", age(user.user_birthday, goal.goal_end))
            .with("measure_moment", moment)
            .with("user_seq", user.user_seq)
            .with("goal_seq", goal.goal_seq)
            .with("goal_start", goal.goal_start)
            .with("goal_end", goal.goal_end));
      }
      return list.isEmpty() ? Reply.of("501") : Reply.of("200").with("list", list);
    });
  }

  /** The user's goals, oldest first. */
  static List<Store.Goal> goalsOf(Store store, long userSeq) {
    List<Store.Goal> list = new ArrayList<>();
    synchronized (store) {
      for (Store.Goal goal : store.goals) {
        if (String.valueOf(userSeq).equals(goal.user_seq)) {
          list.add(goal);
        }
      }
    }
    return list;
  }

  /** The user's last goal, or null. */
  static Store.Goal currentGoal(Store store, long userSeq) {
    List<Store.Goal> goals = goalsOf(store, userSeq);
    return goals.isEmpty() ? null : goals.get(goals.size() - 1);
  }

  /** Whole weeks of the goal, rounded up; at least one. */
  static int weeks(Store.Goal goal) {
    long span = goal.goal_end - goal.goal_start;
    return (int) Math.max(1, (span + WEEK - 1) / WEEK);
  }

  static float toward(float from, float to, float part) {
    if (from <= 0) {
      return to;
    }
    return round1(from + (to - from) * part);
  }

  static float fatPercent(Store.Measurement m) {
    return m.fat_percent > 0 || m.weight <= 0 ? m.fat_percent : m.fat / m.weight * 100f;
  }

  /** Obesity, body-fat and abdominal ages (see the top of this file); 0 where a value is missing. */
  static float[] ages(Store.User user, Store.Goal goal, float bmi, float fat) {
    float obesity = bmi > 0 && goal.goal_bmi > 0 ? 1.5f * (bmi - goal.goal_bmi) : 0;
    float bodyFat = fat > 0 && goal.goal_fat > 0 ? 0.5f * (fat - goal.goal_fat) : 0;
    float abdominal = 0;
    if (user.body.user_waist > 0 && user.body.user_hip > 0) {
      float reference = "f".equals(user.user_gender) ? 0.85f : 0.90f;
      abdominal = 50f * (user.body.user_waist / user.body.user_hip - reference);
    }
    return new float[] {round1(obesity), round1(bodyFat), round1(abdominal)};
  }

  /** The "obesity" text for the mean of the three ages: older, younger, or even within half a year. */
  static String analysis(JsonObject texts, float[] ages) {
    float mean = (ages[0] + ages[1] + ages[2]) / 3f;
    String years = String.format(Locale.US, "%.1f", Math.abs(mean));
    if (mean >= 0.5f) {
      return String.format(Locale.US, texts.get("older").getAsString(), years);
    } else if (mean <= -0.5f) {
      return String.format(Locale.US, texts.get("younger").getAsString(), years);
    }
    return texts.get("even").getAsString();
  }

  /** Whole years from a yyyyMMdd birthday to the moment (ms); 0 when the birthday is unreadable. */
  static int age(String birthday, long moment) {
    try {
      String digits = birthday.replaceAll("[^0-9]", "");
      LocalDate born = LocalDate.of(Integer.parseInt(digits.substring(0, 4)),
          Integer.parseInt(digits.substring(4, 6)), Integer.parseInt(digits.substring(6, 8)));
      LocalDate at = Instant.ofEpochMilli(moment > 0 ? moment : System.currentTimeMillis())
          .atZone(ZoneId.systemDefault()).toLocalDate();
      return Math.max(0, Period.between(born, at).getYears());
    } catch (RuntimeException e) {
      return 0;
    }
  }

  static float round1(float value) {
    return Math.round(value * 10f) / 10f;
  }
}
