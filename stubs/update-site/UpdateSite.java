/*
 * Stand-in for the product's web site, as far as the UI talks to it: the update check
 * (ui.UpdateChecker and ui.UpdateInstaller read /updates_<product>_<major>_<minor>.xml and the
 * download it names, with its ".size" and ".sha256" files) and the usage statistics
 * (statistics.UsageStatistics posts its JSON to /m/uistat). The UI reaches it through the "yk.site"
 * setting, e.g. -Dyk.site=http://127.0.0.1:PORT.
 *
 * It serves the files under ROOT (GET, the query is ignored; 404 for a missing file) and appends the
 * body of every POST, followed by a line break, to ROOT/<path>.posted (e.g. ROOT/m/uistat.posted).
 *
 *   java stubs/update-site/UpdateSite.java ROOT [PORT]
 *
 * prints "listening on PORT" (an OS-chosen port when none or 0 is given) and listens on 127.0.0.1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateSite {
  public static void main(String[] args) throws IOException {
    File root = new File(args[0]).getCanonicalFile();
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try {
        handle(root, exchange);
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("listening on " + server.getAddress().getPort());
    System.out.flush();
  }

  private static void handle(File root, HttpExchange exchange) throws IOException {
    File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
    if (!file.toPath().startsWith(root.toPath())) {
      exchange.sendResponseHeaders(403, -1);
      return;
    }
    if ("POST".equals(exchange.getRequestMethod())) {
      byte[] body;
      try (InputStream is = exchange.getRequestBody()) {
        body = is.readAllBytes();
      }
      File log = new File(file.getPath() + ".posted");
      log.getParentFile().mkdirs();
      synchronized (UpdateSite.class) {
        try (OutputStream os = new FileOutputStream(log, true)) {
          os.write(body);
          os.write('\n');
        }
      }
      exchange.sendResponseHeaders(200, -1);
    } else if (file.isFile()) {
      byte[] content = Files.readAllBytes(file.toPath());
      exchange.sendResponseHeaders(200, content.length);
      try (OutputStream os = exchange.getResponseBody()) {
        os.write(content);
      }
    } else {
      exchange.sendResponseHeaders(404, -1);
    }
  }
}
