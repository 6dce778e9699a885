package com.alvero.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The marker a profiler agent writes when it starts listening: the file .ym_agent_PORT in the
 * home directory of the profiled process's user, with the lines "pid=", "port=", "session=" and
 * "started=". Markers of processes that are no longer running are not reported.
 */
public final class AttachMarker {
  static final String PREFIX = ".ym_agent_";

  public final int pid;
  public final int port;

  AttachMarker(int pid, int port) {
    this.pid = pid;
    this.port = port;
  }

  private static @NotNull File directory() {
    return new File(System.getProperty("user.home", "."));
  }

  /**
   * Removes the markers left behind by processes that ended without removing their own, so that a
   * new process with a reused pid is not taken for an agent. The version is that of the marker
   * format; 1 is the only one.
   */
  public static void init(int version) {
    File[] files = directory().listFiles((dir, name) -> name.startsWith(PREFIX));
    if (files == null) return;
    for (File file : files) {
      AttachMarker marker = read(file);
      if (marker != null && !isAlive(marker.pid)) {
        FileUtils.delete(file);
      }
    }
  }

  /**
   * The markers of running processes; null when the directory cannot be read.
   */
  public static @Nullable AttachMarker[] readMarkers(int version) {
    File[] files = directory().listFiles((dir, name) -> name.startsWith(PREFIX));
    if (files == null) return null;
    ArrayList<AttachMarker> markers = new ArrayList<>();
    for (File file : files) {
      AttachMarker marker = read(file);
      if (marker != null && isAlive(marker.pid)) {
        markers.add(marker);
      }
    }
    return markers.toArray(new AttachMarker[0]);
  }

  /**
   * Null for a file that is not a complete marker, for example one still being written.
   */
  static @Nullable AttachMarker read(@NotNull File file) {
    int pid = 0;
    int port = 0;
    try {
      for (String line : FileUtils.readLines(file)) {
        int eq = line.indexOf('=');
        if (eq == -1) continue;
        String value = line.substring(eq + 1).trim();
        switch (line.substring(0, eq).trim()) {
          case "pid": pid = StringUtils.parseIntOrDefault(value, 0); break;
          case "port": port = StringUtils.parseIntOrDefault(value, 0); break;
          default: break;
        }
      }
    } catch (IOException e) {
      return null;
    }
    if (pid <= 0 || port <= 0) return null;
    return new AttachMarker(pid, port);
  }

  private static boolean isAlive(int pid) {
    return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
  }
}
