/*
 * Names the keys under which settings are stored in shared preferences; each key string equals its
 * field name, and WelletApplication reads and writes LANGUAGE through its SharedPreferencesHelper.
 */
package com.calbetro.wellet.common;

public class SharedPreConstant {

  public static final String AUTO_LOGIN = "AUTO_LOGIN";
  public static final String GOAL_WEIGHT = "GOAL_WEIGHT";
  public static final String GOAL_MUSCLE = "GOAL_MUSCLE";
  public static final String GOAL_FAT = "GOAL_FAT";
  public static final String GOAL_BMI = "GOAL_BMI";
  public static final String GOAL_WEEK = "GOAL_WEEK";
  public static final String GOAL_START_DAY = "GOAL_START_DAY";
  public static final String GOAL_DATE = "GOAL_DATE";
  /**
   * GOAL, GOAL_TYPE and LANGUAGE are not final, so an assignment anywhere changes the key that
   * every later read and write uses.
   */
  public static String GOAL = "GOAL";
  public static final String CHECK_UNKNOW = "CHECK_UNKNOW";
  public static final String BLE_DEVICE_ADDR = "BLE_DEVICE_ADDR";
  public static final String USER_NAME = "USER_NAME";
  public static final String USER_NICK_NAME = "USER_NICK_NAME";
  public static String GOAL_TYPE = "GOAL_TYPE";
  public static final String ENVIRONMENT_TEMPERATURE = "ENVIRONMENT_TEMPERATURE";
  public static final String ENVIRONMENT_HUMIDITY = "ENVIRONMENT_HUMIDITY";
  public static String LANGUAGE = "LANGUAGE";

}
