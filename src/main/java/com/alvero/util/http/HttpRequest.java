/*
 * Wraps an HttpURLConnection for a single request. Headers are collected first; open then builds
 * the connection with them and with fixed timeouts. execute sends an optional body, records the
 * status and the content type, and then either hands the connection to a ConnectionHandler or
 * reads the body into a string. The connection field is shared state: open does nothing once it is
 * set, and close disconnects and clears it. Headers set after open are not applied to the
 * connection.
 */
package com.alvero.util.http;

import com.alvero.util.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One HTTP exchange: a GET, or a POST when content is set. After execute, the status code, the
 * content type and (unless a connection handler read the stream) the response content are known.
 */
public class HttpRequest {
  /**
   * Reads the response from the connection itself.
   */
  public interface ConnectionHandler {
    /**
     * Called after the status code and content type are recorded; the handler reads whichever
     * stream it needs.
     */
    void handle(@NotNull HttpURLConnection connection) throws IOException;
  }

  /**
   * Used for both the connect timeout and the read timeout, 30 seconds each.
   */
  private static final int TIMEOUT_MS = 30000;

  @NotNull private final ServerInfo url;
  @NotNull private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
  @Nullable private String requestContent;
  @Nullable private ConnectionHandler handler;
  /**
   * Null until open, and null again after close.
   */
  @Nullable private HttpURLConnection connection;
  /**
   * Stays -1 until execute has read the response code.
   */
  private int statusCode = -1;
  @NotNull private String contentType = "";
  @NotNull private String content = "";

  public HttpRequest(@NotNull ServerInfo url) {
    this.url = url;
  }

  @NotNull
  public ServerInfo getUrl() {
    return url;
  }

  @NotNull
  public ServerInfo getBaseUri() {
    return url;
  }

  public void setHeader(@NotNull String name, @NotNull String value) {
    headers.put(name, value);
  }

  public void setContent(@NotNull String content) {
    requestContent = content;
  }

  @NotNull
  public HttpRequest withBody(@NotNull String content) {
    setContent(content);
    return this;
  }

  public void setConnectionHandler(@Nullable ConnectionHandler handler) {
    this.handler = handler;
  }

  public void open() throws IOException {
    if (connection != null) return;
    HttpURLConnection c = (HttpURLConnection) new URL(url.toUrlString()).openConnection();
    c.setConnectTimeout(TIMEOUT_MS);
    c.setReadTimeout(TIMEOUT_MS);
    String agent = System.getProperty("http.agent");
    // The User-Agent comes from the http.agent system property when it is set; otherwise the
    // connection's default is used.
    if (agent != null) c.setRequestProperty("User-Agent", agent);
    for (Map.Entry<String, String> h : headers.entrySet()) {
      c.setRequestProperty(h.getKey(), h.getValue());
    }
    connection = c;
  }

  public int execute(@NotNull ConnectionHandler handler) throws IOException {
    // The handler stays set, so a later execute() without an argument also uses it.
    setConnectionHandler(handler);
    return execute();
  }

  /**
   * Sends the request and returns the status code.
   */
  public int execute() throws IOException {
    open();
    HttpURLConnection c = connection;
    // A null or empty body leaves the request a GET, the connection's default; any other body
    // makes it a POST.
    if (requestContent != null && !requestContent.isEmpty()) {
      c.setDoOutput(true);
      c.setRequestMethod("POST");
      // A Content-Type given through setHeader before open is kept; otherwise the body is labelled
      // as UTF-8 JSON.
      if (c.getRequestProperty("Content-Type") == null) {
        c.setRequestProperty("Content-Type", MediaType.APPLICATION_JSON.type + "; charset=UTF-8");
      }
      try (OutputStream os = c.getOutputStream()) {
        os.write(requestContent.getBytes(StandardCharsets.UTF_8));
      }
    }
    // getResponseCode sends the request if it has not gone yet, which for a GET happens here.
    statusCode = c.getResponseCode();
    contentType = c.getContentType() != null ? c.getContentType() : "";
    if (handler != null) {
      handler.handle(c);
    } else {
      // From status 400 upward the body comes from the error stream, because getInputStream throws
      // for those codes; getErrorStream can be null, which gives empty content.
      InputStream is = statusCode >= 400 ? c.getErrorStream() : c.getInputStream();
      content = is != null ? readAll(is) : "";
    }
    return statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  @NotNull
  public String getContentType() {
    return contentType;
  }

  @NotNull
  public String getContent() {
    return content;
  }

  /**
   * A second call finds no connection and does nothing, and a later execute opens a new
   * connection.
   */
  public void close() {
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }

  @NotNull
  private static String readAll(@NotNull InputStream is) throws IOException {
    // The stream passed in is closed when reading ends.
    try (InputStream in = is) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      // The body is decoded as UTF-8 whatever charset the content type names.
      return out.toString(StandardCharsets.UTF_8);
    }
  }
}
