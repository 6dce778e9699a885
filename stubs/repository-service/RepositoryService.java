/*
 * Stand-in for the repository sharing service (com.alvero.youmonitor.server.RepositoryClient) and
 * for the build servers that carry it as a plugin: TeamCity (ServerSource, the service under the
 * path of the server's address), Bamboo (ApiSource, under "/youmonitor/api/") and Jenkins
 * (LegacyApiSource, under "/youmonitor/api"). Those are the only calls the sources make, so one
 * program serves them all: any path ending in /v1/ping, /v1/info, /v1/repositories or /v1/sync.
 *
 * It shares the repositories in ROOT: each directory with a .youmonitor/repository.json
 * ({"guid": ..., "name": ...}) is one repository, and its plain files are the repository's files.
 *
 *   java -cp gson.jar stubs/repository-service/RepositoryService.java ROOT [PORT] [--user NAME:PASSWORD]
 *
 * prints "listening on PORT" (an OS-chosen port when none or 0 is given) and listens on 127.0.0.1.
 * With --user, requests must carry that user in HTTP Basic authentication (else 401), as a build
 * server that does not admit guests.
 */
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

public final class RepositoryService {
  private static final Gson GSON = new Gson();

  private final File root;
  private final String authorization;

  private RepositoryService(File root, String user) {
    this.root = root;
    this.authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
  }

  public static void main(String[] args) throws IOException {
    File root = new File(args[0]);
    int port = 0;
    String user = null;
    for (int i = 1; i < args.length; i++) {
      if (args[i].equals("--user")) user = args[++i];
      else port = Integer.parseInt(args[i]);
    }
    RepositoryService service = new RepositoryService(root, user);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try {
        service.handle(exchange);
      } catch (RuntimeException e) {
        e.printStackTrace();
        reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("listening on " + server.getAddress().getPort());
    System.out.flush();
  }

  private void handle(HttpExchange exchange) throws IOException {
    if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      reply(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (path.endsWith("/v1/ping")) {
      JsonObject message = new JsonObject();
      message.addProperty("result", "ok");
      message(exchange, message);
    } else if (path.endsWith("/v1/info")) {
      JsonObject message = new JsonObject();
      message.addProperty("name", "Repository sharing service stand-in");
      message.addProperty("version", "1");
      message(exchange, message);
    } else if (path.endsWith("/v1/repositories")) {
      JsonArray list = new JsonArray();
      for (File dir : repositories()) list.add(info(dir));
      JsonObject message = new JsonObject();
      message.add("repositories", list);
      message(exchange, message);
    } else if (path.endsWith("/v1/sync")) {
      sync(exchange, body);
    } else {
      reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }
  }

  private void sync(HttpExchange exchange, String body) throws IOException {
    if (body.isBlank()) { error(exchange, "request is not specified", 90); return; }
    JsonObject request = JsonParser.parseString(body).getAsJsonObject();
    if (!request.has("repository") || request.get("repository").getAsString().isEmpty()) { error(exchange, "repository is not specified", 80); return; }
    String guid = request.get("repository").getAsString();
    File dir = null;
    for (File candidate : repositories()) {
      if (guid.equals(info(candidate).get("guid").getAsString())) dir = candidate;
    }
    if (dir == null) { error(exchange, "repository is not found", 70); return; }

    if (request.has("info")) {
      message(exchange, info(dir));
    } else if (request.has("ranges")) {
      JsonElement ranges = request.getAsJsonObject("ranges").get("ranges");
      if (ranges == null || ranges.isJsonNull()) { error(exchange, "ranges are not specified", 60); return; }
      long[] bounds = GSON.fromJson(ranges, long[].class);
      if (bounds.length < 2) { error(exchange, "ranges must be of size 2 or greater", 50); return; }
      JsonArray hashes = new JsonArray();
      for (int i = 0; i + 1 < bounds.length; i++) {
        if (bounds[i + 1] <= bounds[i]) { error(exchange, "ranges values must be increasing", 10); return; }
        hashes.add(digest(files(dir, bounds[i], bounds[i + 1])));
      }
      JsonObject message = new JsonObject();
      message.add("hashes", hashes);
      message(exchange, message);
    } else if (request.has("window")) {
      JsonObject window = request.getAsJsonObject("window");
      long start = window.get("start").getAsLong();
      long size = window.get("size").getAsLong();
      long end = start + size < start ? Long.MAX_VALUE : start + size;
      JsonArray files = new JsonArray();
      for (File file : files(dir, start, end)) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", file.getName());
        entry.addProperty("size", file.length());
        entry.addProperty("lastModified", file.lastModified());
        files.add(entry);
      }
      JsonObject message = new JsonObject();
      message.add("files", files);
      message(exchange, message);
    } else if (request.has("file")) {
      JsonElement name = request.getAsJsonObject("file").get("name");
      if (name == null || name.isJsonNull() || name.getAsString().isEmpty()) { error(exchange, "file is not specified", 30); return; }
      String fileName = name.getAsString();
      if (fileName.contains("/") || fileName.contains("\\") || fileName.startsWith(".")) { error(exchange, "invalid path", 40); return; }
      File file = new File(dir, fileName);
      if (!file.isFile()) { error(exchange, "file is not found", 20); return; }
      reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    } else {
      error(exchange, "unknown sync request", 100);
    }
  }

  private List<File> repositories() {
    List<File> result = new ArrayList<>();
    File[] dirs = root.listFiles();
    if (dirs != null) {
      for (File dir : dirs) {
        if (new File(dir, ".youmonitor/repository.json").isFile()) result.add(dir);
      }
    }
    result.sort(Comparator.comparing(File::getName));
    return result;
  }

  private static JsonObject info(File dir) throws IOException {
    return JsonParser.parseString(Files.readString(new File(dir, ".youmonitor/repository.json").toPath())).getAsJsonObject();
  }

  /** The plain files of a repository modified in [start, end), by name. */
  private static List<File> files(File dir, long start, long end) {
    List<File> result = new ArrayList<>();
    File[] files = dir.listFiles();
    if (files != null) {
      for (File file : files) {
        long time = file.lastModified();
        if (file.isFile() && !file.getName().startsWith(".") && time >= start && time < end) result.add(file);
      }
    }
    result.sort(Comparator.comparing(File::getName));
    return result;
  }

  /** SHA-256, in hex, of "name\nsize\nlastModified\n" of each file in the order of the names. */
  private static String digest(List<File> files) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      for (File file : files) {
        md.update((file.getName() + "\n" + file.length() + "\n" + file.lastModified() + "\n").getBytes(StandardCharsets.UTF_8));
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : md.digest()) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void message(HttpExchange exchange, JsonElement message) throws IOException {
    JsonObject envelope = new JsonObject();
    envelope.add("message", message);
    reply(exchange, 200, "application/json; charset=UTF-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void error(HttpExchange exchange, String text, int code) throws IOException {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", text);
    JsonObject envelope = new JsonObject();
    envelope.add("error", error);
    reply(exchange, 200, "application/json; charset=UTF-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }
}
