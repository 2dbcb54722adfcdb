// Part of the stand-in REST server (see ApiServer): sign-up, login, the user's units and body
// values, the measurement list, and the time query of the splash screen.
package com.calbetro.stub.server;

public class AuthRoutes {

  static void register(ApiServer server) {
    Store store = server.store;

    server.route("/user/register", call -> {
      if (store.userByEmail(call.param("email")) != null) {
        return Reply.of("101");
      }
      Store.User user = new Store.User();
      user.user_email = call.param("email");
      user.password = call.param("password");
      user.user_name = call.param("name");
      user.user_nickname = call.param("nickname");
      user.user_gender = call.param("gender");
      user.user_birthday = call.param("birthday");
      String picture = call.param("picture_url");
      user.user_picture_url = "null".equals(picture) ? null : picture;
      user.device_code = call.param("device_code");
      user.language = call.intParam("language", 1);
      user.units.height = call.intParam("unit_height", 0);
      user.units.weight = call.intParam("unit_weight", 0);
      user.units.waist = call.intParam("unit_waist", 0);
      user.units.hips = call.intParam("unit_hips", 0);
      user.body.user_height = call.floatParam("body_height", 0);
      user.body.user_weight = call.floatParam("body_weight", 0);
      user.body.user_waist = call.floatParam("body_waist", 0);
      user.body.user_hip = call.floatParam("body_hip", 0);
      store.addUser(user);
      return Reply.of("200");
    });

    server.route("/user/login", call -> {
      Store.User user = store.userByEmail(call.param("user_email"));
      if (user == null || !user.password.equals(call.param("user_password"))) {
        return Reply.of("400");
      }
      Reply data = new Reply().with("user_seq", user.user_seq).with("device_code", user.device_code);
      return Reply.of("200").with("userData", data);
    });

    server.userRoute("/user/getUnitSet", (call, user) ->
        Reply.of("200").with("unitSet", user.units));

    server.userRoute("/user/getBodyInfo", (call, user) ->
        Reply.of("200").with("userBody", user.body));

    server.userRoute("/scaleMeasurement/getKnowns", (call, user) ->
        Reply.of("200").with("list", store.measurementsOf(user.user_seq)));

    // The time service's query: the current time in seconds, in its XML answer.
    server.route("/", call -> "<result><status>OK</status><zoneName>" + call.param("zone")
        + "</zoneName><timestamp>" + System.currentTimeMillis() / 1000
        + "</timestamp></result>");
  }
}
