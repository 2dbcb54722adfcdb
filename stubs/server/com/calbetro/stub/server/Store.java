// Part of the stand-in REST server (see ApiServer): what it knows, kept in memory. Field names
// follow the JSON keys of the app's entities, so records are sent as they are.
package com.calbetro.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Store {

  public static class Units {
    public long user_seq;
    public int weight;
    public int height;
    public int waist;
    public int hips;
    public int temperature;
    public long unit_seq;
  }

  public static class Body {
    public float user_weight;
    public float user_height;
    public float user_waist;
    public float user_hip;
  }

  public static class User {
    public long user_seq;
    public String user_email;
    public transient String password;
    public String device_code;
    public String user_name;
    public String user_nickname;
    public String user_gender;
    public String user_birthday;
    public String user_picture_url;
    public int language;
    public String gcm_id;
    public transient Units units = new Units();
    public transient Body body = new Body();
  }

  public static class Measurement {
    public long measurement_seq;
    public long user_seq;
    public String device_code;
    public long measure_moment;
    public String registered_moment;
    public float weight;
    public float bmi;
    public float fat;
    public float fat_percent;
    public float muscle;
    public float ffm;
    public float impedance;
  }

  /** A room reading the scale sent for its device. */
  public static class Environment {
    public String device_code;
    public long registered;
    public float temperature;
    public float humidity;
  }

  public static class Goal {
    public long goal_seq;
    public String user_seq;
    public int goal_type;
    public float goal_bmi;
    public float goal_weight;
    public float goal_fat;
    public float goal_muscle;
    public long goal_start;
    public long goal_end;
    public long goal_registered_moment;
    public long latest_registered_moment;
    public float latest_bmi;
    public float latest_weight;
    public float latest_fat;
    public float latest_muscle;
  }

  public final List<User> users = new ArrayList<>();
  public final List<Measurement> measurements = new ArrayList<>();
  public final List<Environment> environments = new ArrayList<>();
  /** Every goal set, oldest first; a user's last one is the current goal. */
  public final List<Goal> goals = new ArrayList<>();
  private long nextSeq = 1;
  private JsonObject content;

  public synchronized long nextSeq() {
    return nextSeq++;
  }

  public synchronized User userByEmail(String email) {
    for (User user : users) {
      if (user.user_email.equalsIgnoreCase(email)) {
        return user;
      }
    }
    return null;
  }

  public synchronized User user(long seq) {
    for (User user : users) {
      if (user.user_seq == seq) {
        return user;
      }
    }
    return null;
  }

  public synchronized User addUser(User user) {
    user.user_seq = nextSeq();
    user.units.user_seq = user.user_seq;
    user.units.unit_seq = nextSeq();
    users.add(user);
    return user;
  }

  /** The user's measurements, newest first. */
  public synchronized List<Measurement> measurementsOf(long userSeq) {
    List<Measurement> list = new ArrayList<>();
    for (Measurement m : measurements) {
      if (m.user_seq == userSeq) {
        list.add(m);
      }
    }
    list.sort(Comparator.comparingLong((Measurement m) -> m.measure_moment).reversed());
    return list;
  }

  /** The content file beside the server: terms, notices, tips and exercises. */
  public synchronized JsonObject content() throws IOException {
    if (content == null) {
      content = JsonParser.parseString(new String(Files.readAllBytes(
          Paths.get("stubs/server/content.json")), StandardCharsets.UTF_8)).getAsJsonObject();
    }
    return content;
  }
}
