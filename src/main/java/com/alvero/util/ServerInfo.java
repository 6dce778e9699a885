/*
 * Holds an HTTP address that is built directly or parsed from a URL, changed in place and written
 * back out by toUrlString. parse decodes each query name and value as UTF-8 into the parameter
 * map, and getQuery encodes them again in insertion order. Scheme and host never change. Port,
 * path and parameters are changed on this same object, and the chaining methods return this object
 * rather than a copy.
 */
package com.alvero.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An HTTP address: scheme, host, port (-1 for the scheme's default), path and query parameters.
 */
public final class ServerInfo {
  @NotNull private final String scheme;
  @NotNull private final String host;
  private int port;
  @NotNull private String path;
  /**
   * Insertion-ordered, so the query lists names in the order they were first added. Putting an
   * existing name replaces its value but keeps its place.
   */
  @NotNull private final LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

  public ServerInfo(@NotNull String scheme, @NotNull String host, int port, @NotNull String path) {
    this.scheme = scheme;
    this.host = host;
    this.port = port;
    this.path = path;
  }

  /**
   * The copy gets its own map, so adding parameters to it leaves the other object's map unchanged.
   */
  public ServerInfo(@NotNull ServerInfo other) {
    this(other.scheme, other.host, other.port, other.path);
    parameters.putAll(other.parameters);
  }

  /**
   * Null when the text is not an absolute http or https URL with a host.
   */
  @Nullable
  public static ServerInfo parse(@NotNull String url) {
    URI uri;
    try {
      uri = new URI(url);
    } catch (URISyntaxException e) {
      return null;
    }
    String scheme = uri.getScheme();
    if (uri.getHost() == null || scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
      return null;
    }
    // Lower-casing makes toUrlString write "http" or "https" whatever case was given. getPort
    // gives -1 when the URL names no port, and a null raw path becomes "".
    ServerInfo info = new ServerInfo(scheme.toLowerCase(), uri.getHost(), uri.getPort(), StringUtils.nullToEmpty(uri.getRawPath()));
    String query = uri.getRawQuery();
    if (query != null && !query.isEmpty()) {
      for (String pair : query.split("&")) {
        // "a=1&b" gives a→"1" and b→"". An empty pair from "&&" adds an empty name with an empty
        // value.
        int eq = pair.indexOf('=');
        String name = eq == -1 ? pair : pair.substring(0, eq);
        String value = eq == -1 ? "" : pair.substring(eq + 1);
        // URLDecoder also turns '+' into a space. A repeated name keeps its last value.
        info.parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return info;
  }

  @NotNull
  public String getScheme() {
    return scheme;
  }

  @NotNull
  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  @NotNull
  public String getPath() {
    return path;
  }

  /**
   * Replaces the path.
   */
  @NotNull
  public ServerInfo withSuffix(@NotNull String path) {
    // This changes this object, so anything that shares it sees the new path.
    this.path = path;
    return this;
  }

  @NotNull
  public ServerInfo addParameter(@NotNull String name, @NotNull String value) {
    parameters.put(name, value);
    return this;
  }

  /**
   * Tells the site which product and version asks.
   */
  @NotNull
  public ServerInfo configure(@NotNull String productId, @NotNull String version) {
    return addParameter("product", productId).addParameter("version", version);
  }

  @NotNull
  public ServerInfo addParameter(@NotNull String name, long value) {
    return addParameter(name, Long.toString(value));
  }

  /**
   * The encoded query without '?', or "" when there are no parameters.
   */
  @NotNull
  public String getQuery() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> e : parameters.entrySet()) {
      if (sb.length() > 0) sb.append('&');
      sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
    }
    return sb.toString();
  }

  @NotNull
  public String toUrlString() {
    StringBuilder sb = new StringBuilder();
    sb.append(scheme).append("://").append(host);
    if (port > 0) sb.append(':').append(port);
    sb.append(path);
    String query = getQuery();
    if (!query.isEmpty()) sb.append('?').append(query);
    return sb.toString();
  }

  @Override
  public String toString() {
    return toUrlString();
  }
}
