// Stand-in for the Wellet REST server, which can't be had: a JDK HttpServer on 127.0.0.1 that
// answers every call the app makes, in the JSON shapes of the app's entities, from data it keeps
// in memory (Store) and the content file content.json beside it. The routes of each area are
// registered by its *Routes class.
package com.calbetro.stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

  /** Answers one call: a String is sent as it is, anything else as JSON. */
  public interface Route {
    Object handle(Call call) throws Exception;
  }

  public final Store store = new Store();
  private final Map<String, Route> routes = new HashMap<>();
  private final Gson gson = new Gson();
  private HttpServer http;

  /** Starts a server with every route on a free port of 127.0.0.1. */
  public static ApiServer start() throws IOException {
    ApiServer server = new ApiServer();
    AuthRoutes.register(server);
    SignupRoutes.register(server);
    SettingRoutes.register(server);
    GoalRoutes.register(server);
    TrendRoutes.register(server);
    HomeRoutes.register(server);
    server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.http.createContext("/", server::serve);
    server.http.start();
    return server;
  }

  /** Points the app's server and time settings at this server; call before ServerConfig loads. */
  public ApiServer useForApp() {
    System.setProperty("wellet.server", url());
    System.setProperty("wellet.time", url());
    return this;
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  /** Answers the path with the route; gives the route it replaces, if any. */
  public Route route(String path, Route route) {
    return routes.put(path, route);
  }

  /** Answers a call about the user its user_seq names; one for an unknown user gets 404. */
  public interface UserRoute {
    Object handle(Call call, Store.User user) throws Exception;
  }

  public void userRoute(String path, UserRoute route) {
    route(path, call -> {
      Store.User user = store.user(call.longParam("user_seq", 0));
      return user == null ? Reply.of("404") : route.handle(call, user);
    });
  }

  private void serve(HttpExchange exchange) throws IOException {
    int status = 200;
    byte[] out;
    try {
      Route route = routes.get(exchange.getRequestURI().getPath());
      if (route == null) {
        status = 404;
        out = "not found".getBytes(StandardCharsets.UTF_8);
      } else {
        Object answer = route.handle(new Call(exchange, readAll(exchange.getRequestBody())));
        if (answer instanceof byte[]) {
          out = (byte[]) answer;
        } else {
          out = (answer instanceof String ? (String) answer : gson.toJson(answer))
              .getBytes(StandardCharsets.UTF_8);
          exchange.getResponseHeaders().set("Content-Type", answer instanceof String
              ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        }
      }
    } catch (Exception e) {
      status = 500;
      out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(status, out.length);
    try (OutputStream body = exchange.getResponseBody()) {
      body.write(out);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    in.transferTo(buffer);
    return buffer.toByteArray();
  }
}
