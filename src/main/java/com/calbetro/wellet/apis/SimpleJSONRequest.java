/*
 * Volley first calls parseNetworkResponse to turn the raw response bytes into a T, then calls
 * deliverResponse with that T. A ParseError returned instead is passed by Volley to the error
 * listener given to the base constructor.
 */
package com.calbetro.wellet.apis;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request whose JSON answer is parsed with Gson into the given class. The params map,
 * when given, is sent as the form body of a POST; a null listener or error listener is allowed.
 */
public class SimpleJSONRequest<T> extends Request<T> {

  private final Gson gson = new Gson();
  private final Class<T> clazz;
  private final Map<String, String> params;
  private final Response.Listener<T> listener;

  public SimpleJSONRequest(int method, String url, Class<T> clazz, Map<String, String> params,
      Response.Listener<T> listener, Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.clazz = clazz;
    this.params = params;
    this.listener = listener;
  }

  /**
   * Shorter form that always uses GET.
   */
  public SimpleJSONRequest(String url, Class<T> clazz, Map<String, String> params,
      Response.Listener<T> listener, Response.ErrorListener errorListener) {
    this(Method.GET, url, clazz, params, listener, errorListener);
  }

  @Override
  protected Map<String, String> getParams() {
    return params;
  }

  @Override
  protected Response<T> parseNetworkResponse(NetworkResponse response) {
    try {
      // The charset comes from the Content-Type header and falls back to UTF-8 when the header
      // names none; for example, a plain "application/json" decodes as UTF-8.
      String json = new String(response.data,
          HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
      // The cache headers attached here let Volley's cache keep and reuse this answer.
      return Response.success(gson.fromJson(json, clazz),
          HttpHeaderParser.parseCacheHeaders(response));
    } catch (UnsupportedEncodingException e) {
      // An unknown charset or malformed JSON becomes a ParseError, which reaches the error
      // listener instead of deliverResponse.
      return Response.error(new ParseError(e));
    } catch (JsonSyntaxException e) {
      return Response.error(new ParseError(e));
    }
  }

  @Override
  protected void deliverResponse(T response) {
    if (listener != null) {
      listener.onResponse(response);
    }
  }
}
