/*
 * Stand-in for the license service of the web site (com.alvero.license.LicenseActivator and
 * com.alvero.service.requests). It listens on 127.0.0.1 and refuses every license: activation,
 * check, update and release answer with an activation error; the evaluation and purchase pages
 * say that no license is issued. Only the ping succeeds.
 *
 *   java stubs/license-server/LicenseServer.java [PORT]
 *
 * prints "listening on PORT" (an OS-chosen port when none is given). Point the UI at it with
 * -Dyk.site=http://127.0.0.1:PORT, or name it in a license key as KEY:127.0.0.1:PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenseServer {
  private static final String REFUSAL = "This license server issues no licenses.";

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/m/license/", LicenseServer::handle);
    server.start();
    System.out.println("listening on " + server.getAddress().getPort());
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String operation = path.substring("/m/license/".length());
    switch (operation) {
      case "ping":
        reply(exchange, 200, "application/json", "{\"result\":\"ok\"}");
        break;
      case "activate":
      case "check":
      case "update":
      case "release":
        reply(exchange, 200, "application/json", "{\"result\":\"activation_error\",\"payload\":\"" + REFUSAL + "\"}");
        break;
      case "evaluate":
      case "purchase":
        reply(exchange, 200, "text/html", "<html><body><p>" + REFUSAL + "</p></body></html>");
        break;
      default:
        reply(exchange, 404, "text/plain", "Not found: " + path);
    }
  }

  private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }
}
