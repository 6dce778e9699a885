package com.alvero.youmonitor.repository;

import com.google.gson.Gson;
import com.alvero.util.ServerInfo;
import com.alvero.util.http.HttpRequest;
import com.alvero.youmonitor.repository.source.BasicAuth;
import com.alvero.youmonitor.repository.source.LegacyApiSource;
import com.alvero.youmonitor.repository.source.ServerConfigSource;
import com.alvero.youmonitor.repository.source.ServerSource;
import com.alvero.youmonitor.repository.source.UrlSource;
import com.alvero.youmonitor.server.Endpoints;
import com.alvero.youmonitor.server.RepositoryClient;
import com.alvero.youmonitor.server.RepositoryMetaStore;
import com.alvero.youmonitor.server.ServiceException;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Against the repository service stand-in of stubs/, started for each test.
 */
class SyncRepositoryTest {
  private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

  @TempDir
  File tmp;
  private final List<Process> services = new ArrayList<>();

  @AfterEach
  void stop() {
    services.forEach(Process::destroy);
  }

  private int startService(@NotNull File root, @NotNull String... options) throws IOException {
    List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", gsonJar(), "stubs/repository-service/RepositoryService.java", root.getPath()));
    command.addAll(List.of(options));
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    services.add(process);
    String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    assertNotNull(line, "the service did not start");
    return Integer.parseInt(line.substring("listening on ".length()));
  }

  @NotNull
  private static String gsonJar() {
    try {
      return new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void write(@NotNull File file, @NotNull String text, long lastModified) throws IOException {
    Files.writeString(file.toPath(), text);
    assertTrue(file.setLastModified(lastModified));
  }

  @NotNull
  private File sharedRepository() throws IOException {
    File dir = new File(tmp, "shared/r1");
    RepositoryMetaStore.writeRepositoryInfo(dir, new RepositoryInfo("g1", "Builds"));
    write(new File(dir, "b1-1.log"), "new build", NOW - TimeUnit.HOURS.toMillis(1));
    write(new File(dir, "b0-1.log"), "old build", NOW - TimeUnit.DAYS.toMillis(30));
    return dir.getParentFile();
  }

  @Test
  void mirrorFollowsService() throws IOException {
    UrlSource server = new ServerSource(ServerInfo.parse("http://127.0.0.1:" + startService(sharedRepository())), null);
    File mirror = new File(tmp, "mirror");
    assertTrue(mirror.mkdirs());
    write(new File(mirror, "b0-1.log"), "old build", NOW - TimeUnit.DAYS.toMillis(30));
    write(new File(mirror, "gone-1.log"), "deleted on the server", NOW - TimeUnit.DAYS.toMillis(2));

    SyncRepository repository = new SyncRepository(new ServerConfigSource(mirror, new RepositoryInfo("g1", ""), server));
    repository.sync();

    assertEquals(List.of("b0-1", "b1-1"), repository.getLogs().stream().map(LogFile::getId).sorted().collect(Collectors.toList()));
    assertFalse(new File(mirror, "gone-1.log").exists());
    File fetched = new File(mirror, "b1-1.log");
    assertEquals("new build", Files.readString(fetched.toPath()));
    assertEquals(NOW - TimeUnit.HOURS.toMillis(1), fetched.lastModified());
    assertEquals("Builds", RepositoryMetaStore.readRepositoryInfo(mirror).getName(), "the repository info is taken from the service");
  }

  @Test
  void clientCallsAndServiceErrors() throws IOException {
    UrlSource server = new ServerSource(ServerInfo.parse("http://127.0.0.1:" + startService(sharedRepository())), null);

    HttpRequest ping = server.openUrl(Endpoints.PING_PATH);
    assertEquals(200, ping.execute());
    assertTrue(ping.getContent().contains("ok"));

    RepositoryClient client = new RepositoryClient(server, "g1");
    assertEquals(List.of("Builds"), client.listRepositories().payload.stream().map(RepositoryInfo::getName).collect(Collectors.toList()));
    assertEquals("g1", client.fetchRepository().getGuid());

    ServiceException ranges = assertThrows(ServiceException.class, () -> client.fetchRangeHashes(new long[]{5, 3}));
    assertEquals("Service error code 10: ranges values must be increasing", ranges.getMessage());
    ServiceException unknown = assertThrows(ServiceException.class, () -> new RepositoryClient(server, "nope").fetchRepository());
    assertEquals("Service error code 70: repository is not found", unknown.getMessage());
  }

  @Test
  void buildServerAsksForItsUser() throws IOException {
    int port = startService(sharedRepository(), "--user", "ci:pass");
    UrlSource withUser = new LegacyApiSource("http://127.0.0.1:" + port + "/jenkins", new BasicAuth("ci", "pass".getBytes(StandardCharsets.UTF_8)));
    assertEquals("g1", new RepositoryClient(withUser, "").listRepositories().payload.get(0).getGuid());

    UrlSource guest = new LegacyApiSource("http://127.0.0.1:" + port + "/jenkins", null);
    ServiceException e = assertThrows(ServiceException.class, () -> new RepositoryClient(guest, ""));
    assertEquals("Error code 401: unauthorized", e.getMessage());
  }
}
