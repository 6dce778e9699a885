package com.alvero.service.requests;

import com.alvero.util.ServerInfo;
import com.alvero.util.http.HttpRequest;
import com.alvero.util.http.HttpStatus;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A request to the license service: a GET of a path under the server with the request's values as
 * query parameters. The service answers with JSON {"result": ..., "payload": ...}.
 */
public abstract class ServiceRequest {
  @NotNull
  private final ServerInfo url;

  protected ServiceRequest(@NotNull ServerInfo server, @NotNull String path) {
    url = new ServerInfo(server).withSuffix(path);
  }

  protected final void put(@NotNull String name, @NotNull String value) {
    url.addParameter(name, value);
  }

  /**
   * The address with all parameters, for the browser or to be copied by hand.
   */
  @NotNull
  public final ServerInfo getUrl() {
    return url;
  }

  @NotNull
  public final HttpRequest send() throws IOException {
    HttpRequest request = new HttpRequest(new ServerInfo(url));
    try {
      request.execute();
    } finally {
      request.close();
    }
    return request;
  }

  /**
   * True only when the service answered and its result is "ok".
   */
  public final boolean trySend() {
    try {
      HttpRequest response = send();
      if (response.getStatusCode() != HttpStatus.OK.code) return false;
      JsonElement json = JsonParser.parseString(response.getContent());
      if (!json.isJsonObject()) return false;
      JsonObject object = json.getAsJsonObject();
      return object.has("result") && "ok".equals(object.get("result").getAsString());
    } catch (Exception e) {
      return false;
    }
  }
}
