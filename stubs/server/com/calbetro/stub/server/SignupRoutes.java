// Part of the stand-in REST server (see ApiServer): the sign-up checks (e-mail taken, users per
// scale), the agreement texts from content.json, the profile photo upload and the pictures it
// serves back, and the temporary password asked for by e-mail.
package com.calbetro.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class SignupRoutes {

  /** How many accounts one scale (one device code) can hold. */
  public static final int MAX_USERS_PER_DEVICE = 4;

  private static final String TEMP_PASSWORD_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  static void register(ApiServer server) {
    Store store = server.store;

    // The four agreement texts (1 terms, 2 policy, 3 personal, 4 sensitive information) of one
    // language (1 ko, 2 en, 3 zh, 4 ja).
    server.route("/user/getTerms", call -> {
      int language = call.intParam("language", 0);
      JsonArray contents = new JsonArray();
      for (JsonElement term : store.content().getAsJsonArray("terms")) {
        if (term.getAsJsonObject().get("language").getAsInt() == language) {
          contents.add(term);
        }
      }
      return Reply.of("200").with("contents", contents);
    });

    server.route("/user/chkemail", call ->
        Reply.of(store.userByEmail(call.param("email")) != null ? "101" : "200"));

    server.route("/user/chknum", call ->
        Reply.of(usersOfDevice(store, call.param("device_code")) >= MAX_USERS_PER_DEVICE
            ? "102" : "200"));

    // A multipart POST whose part "imgName" holds the picture. It is kept in memory and served
    // back by GET under /images/<name>.
    server.route("/user/UploadImage", call -> {
      byte[] picture = multipartPart(call, "imgName");
      if (picture == null || picture.length == 0) {
        return Reply.of("400");
      }
      final byte[] stored = picture;
      String path = "/images/img" + store.nextSeq() + (isPng(stored) ? ".png" : ".jpg");
      server.route(path, get -> stored);
      return Reply.of("200").with("image_url", server.url() + path);
    });

    // A known address gets a new password in place of its old one (it would go out by e-mail;
    // here it can be read from the store); an unknown address answers 501.
    server.route("/user/reqTempPwByEmail", call -> {
      Store.User user = store.userByEmail(call.param("user_email"));
      if (user == null) {
        return Reply.of("501");
      }
      StringBuilder password = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        password.append(TEMP_PASSWORD_CHARS.charAt(RANDOM.nextInt(TEMP_PASSWORD_CHARS.length())));
      }
      synchronized (store) {
        user.password = password.toString();
      }
      return Reply.of("200");
    });
  }

  /** Accounts registered with this device code; spaces don't count, letter case doesn't matter. */
  static int usersOfDevice(Store store, String deviceCode) {
    if (deviceCode == null) {
      return 0;
    }
    String wanted = deviceCode.replace(" ", "");
    int count = 0;
    synchronized (store) {
      for (Store.User user : store.users) {
        if (user.device_code != null && user.device_code.replace(" ", "").equalsIgnoreCase(wanted)) {
          count++;
        }
      }
    }
    return count;
  }

  /** The body of the named part of a multipart/form-data request, or null when it has none. */
  static byte[] multipartPart(Call call, String name) {
    String boundary = boundary(call.contentType);
    if (boundary == null) {
      return null;
    }
    byte[] body = call.body;
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int start = indexOf(body, delimiter, 0);
    while (start >= 0) {
      int headersStart = start + delimiter.length;
      // "--" right after a delimiter closes the body.
      if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
        return null;
      }
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
      if (headersEnd < 0) {
        return null;
      }
      int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
      if (next < 0) {
        return null;
      }
      String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
      if (partName(headers).equals(name)) {
        return Arrays.copyOfRange(body, headersEnd + 4, next);
      }
      start = next + 2;
    }
    return null;
  }

  private static String boundary(String contentType) {
    if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
      return null;
    }
    for (String param : contentType.split(";")) {
      param = param.trim();
      if (param.toLowerCase().startsWith("boundary=")) {
        String value = param.substring("boundary=".length());
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        return value;
      }
    }
    return null;
  }

  /** The name="..." of the part's Content-Disposition header, or "". */
  private static String partName(String headers) {
    for (String line : headers.split("\r\n")) {
      if (line.toLowerCase().startsWith("content-disposition:")) {
        for (String param : line.split(";")) {
          param = param.trim();
          if (param.startsWith("name=")) {
            String value = param.substring("name=".length());
            return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                ? value.substring(1, value.length() - 1) : value;
          }
        }
      }
    }
    return "";
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  private static boolean isPng(byte[] data) {
    return data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N'
        && data[3] == 'G';
  }
}
