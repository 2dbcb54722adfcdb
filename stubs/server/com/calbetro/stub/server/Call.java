// Part of the stand-in REST server (see ApiServer): one request, its query and form parameters.
package com.calbetro.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Call {

  public final String method;
  public final byte[] body;
  public final String contentType;
  private final Map<String, String> params = new HashMap<>();

  Call(HttpExchange exchange, byte[] body) {
    this.method = exchange.getRequestMethod();
    this.body = body;
    this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    parse(exchange.getRequestURI().getRawQuery());
    if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
      parse(new String(body, StandardCharsets.UTF_8));
    }
  }

  private void parse(String query) {
    if (query == null || query.isEmpty()) {
      return;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
  }

  /** The parameter's value, or null when it was not sent. */
  public String param(String name) {
    return params.get(name);
  }

  public long longParam(String name, long orElse) {
    try {
      return Long.parseLong(param(name).trim());
    } catch (RuntimeException e) {
      return orElse;
    }
  }

  public int intParam(String name, int orElse) {
    return (int) longParam(name, orElse);
  }

  public float floatParam(String name, float orElse) {
    try {
      return Float.parseFloat(param(name).trim());
    } catch (RuntimeException e) {
      return orElse;
    }
  }
}
