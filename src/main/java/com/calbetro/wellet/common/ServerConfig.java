/*
 * Builds the server endpoint strings the app calls, all but two rooted at DOMAIN. Most are
 * templates with %s or %d placeholders that the caller fills; a few end in "=" or "?" so the
 * caller appends the value or query. Every field is set once during class initialization, in
 * declaration order, so DOMAIN is read before any string that concatenates it.
 */
package com.calbetro.wellet.common;

public class ServerConfig {

  public static final String NETWORK_URL = "http://192.168.1.1/wellet.html";
  /**
   * Taken from the wellet.server system property when it is set, else the default host; it is read
   * only when the class first initializes.
   */
  public static String DOMAIN = System.getProperty("wellet.server", "http://api.body-scale.example");

  /**
   * These strings copy DOMAIN's value at class initialization, so assigning DOMAIN later does not
   * change them; each would need reassigning.
   */
  public static String API_LOGIN = DOMAIN
      + "/user/login?user_email=%s&user_password=%s&last_connected_ip=203.0.113.123";
  public static String API_CHECK_EMAIL = DOMAIN + "/user/chkemail?email=%s";
  public static String API_CHECK_LIMIT_USER = DOMAIN + "/user/chknum?device_code=%s";
  public static String API_REGIST_USER = DOMAIN + "/user/register";
  /**
   * user_seq uses %d, so with String.format it needs an integer argument; a String there throws
   * IllegalFormatConversionException.
   */
  public static String API_REGIST_GCM = DOMAIN + "/user/regGCM?registration_id=%s&user_seq=%d&device_code=%s&devicetype=%s";

  public static String API_REQUEST_TEMP_PASSWORD_BY_MAIL = DOMAIN
      + "/user/reqTempPwByEmail?user_email=%s";

  public static String API_GET_BODY_INFO  = DOMAIN
      + "/user/getBodyInfo?user_seq=%s";
  public static String API_GET_MEASUREMENT_INFO  = DOMAIN
      + "/user/getMeasurement?user_seq=%s";
  public static String API_GET_USER_INFO  = DOMAIN
      + "/user/getInfo?user_seq=%s";
  public static String API_GET_USER_GOAL = DOMAIN + "/user/getGoal?user_seq=%s";
  public static String API_GET_USER_ENVIRONMENT  = DOMAIN
      + "/user/getUserEnvironment?device_code=%s";

  /**
   * The page is fixed at 1 in the template, so only the first page is requested.
   */
  public static String API_GET_UNKNOWN = DOMAIN + "/scaleMeasurement/getUnknowns?device_code=%s&page=1";

  public static String API_GET_KNOWN = DOMAIN + "/scaleMeasurement/getKnowns?user_seq=%s&page=1";

  /**
   * Arguments go measurement first, then user; swapping them still formats but sends the ids in
   * the wrong fields.
   */
  public static String API_DELETE_MEASUREMENT = DOMAIN + "/scaleMeasurement/delete?measurement_seq=%s&user_seq=%s";

  public static String API_UNKNOWN_TO_KNOW = DOMAIN + "/scaleMeasurement/setUnknown?measurement_seq=%s&user_seq=%s";
  /**
   * Ends at "?", so the caller appends the whole query string.
   */
  public static String API_REGIST_MEASUREMENT = DOMAIN + "/scaleMeasurement/register?";

  public static String API_REGIST_HUM_TEMP = DOMAIN + "/device/regEnvironment?";

  /**
   * These three end at user_seq=, so the id is appended by concatenation, not formatted.
   */
  public static String API_GET_DAILY = DOMAIN + "/scaleMeasurement/getGraphDaily?user_seq=";
  public static String API_GET_WEEKLY = DOMAIN + "/scaleMeasurement/getGraphWeekly?user_seq=";
  public static String API_GET_ALL = DOMAIN + "/scaleMeasurement/getGraphMonthly?user_seq=";

  public static String API_REG_GOAL = DOMAIN + "/user/regGoal";

  public static String API_CHANGE_PW = DOMAIN + "/user/reqChangePw?user_seq=%s&certificated_pw=%s&new_pw=%s";

  public static String API_CHANGE_DEVICE_CODE = DOMAIN + "/user/reqSetDeviceCode?user_seq=%s&device_code=%s";

  /**
   * Eleven %s slots, filled positionally from user_seq through language; a missing argument makes
   * String.format throw.
   */
  public static String API_UPDATE_INFO = DOMAIN + "/user/update?user_seq=%s&name=%s&gender=%s&birthday=%s&user_picture_url=%s&nickname=%s&body_height=%s&body_weight=%s&body_waist=%s&body_hip=%s&language=%s";

  public static String API_REG_UNIT = DOMAIN + "/user/reqSetUnitInfo?user_seq=%s&height=%s&weight=%s&temperature=%s&waist=%s&hips=%s";

  public static String API_GET_UNIT = DOMAIN + "/user/getUnitSet?user_seq=";

  public static String API_UPLOAD = DOMAIN + "/user/UploadImage";

  public static String API_OBESITY = DOMAIN + "/user/getBiologicalAge?user_seq=";
  public static String API_OBESITY_RECORD = DOMAIN + "/user/getBiologicalAgeLog?user_seq=";
  public static String API_HEALTH_MESSAGE = DOMAIN + "/user/getHealthMsg?user_seq=";
  public static String API_EXERCISE = DOMAIN + "/user/getExercise?user_seq=";
  public static String API_BIOLOGICAL = DOMAIN + "/user/getBiological?user_seq=";

  public static String API_TERM = DOMAIN + "/user/getTerms?language=%s";
  public static String API_LANGUAGE = DOMAIN + "/user/reqChangeLang?user_seq=%s&user_lang=%s";

  public static String API_TEMP_HUM_DAILY = DOMAIN + "/user/getEnvGraphDaily?device_code=";
  public static String API_TEMP_HUM_WEEKLY = DOMAIN + "/user/getEnvGraphWeekly?device_code=";

  /**
   * Like NETWORK_URL, this address is absolute and ignores DOMAIN and the wellet.server property.
   */
  public static String DEVICE_MANAGEMENT = "http://devuser.body-scale.example/devicemanagement";

  public static String DELETE_DEVICE = DOMAIN
      + "/device/deleteDevice?user_seq=%s";

  public static String DEVICE_LOGIN = DOMAIN + "/device/deviceLogin?dev=%s&measure_moment=%s";

  public static String DELETE_ACCOUNT = DOMAIN + "/user/deleteaccount?user_seq=%s";

  public static String USER_LOGIN_LIST = DOMAIN + "/device/getUserLoginList?dev=%s";

  public static String RESET_USER_DATA = DOMAIN + "/user/initdata?user_seq=%s";

  public static String GET_NOTICE_LIST = DOMAIN + "/device/getNoticeList?mobile=%s&lang=%s";
  public static String GET_LAST_NOTICE = DOMAIN + "/device/getLastNotice?mobile=%s&lang=%s";
}
