// Part of the stand-in REST server (see ApiServer): a JSON answer with its result_code.
package com.calbetro.stub.server;

import java.util.LinkedHashMap;

public class Reply extends LinkedHashMap<String, Object> {

  public static Reply of(String resultCode) {
    Reply reply = new Reply();
    reply.put("result_code", resultCode);
    return reply;
  }

  public Reply with(String key, Object value) {
    put(key, value);
    return this;
  }
}
