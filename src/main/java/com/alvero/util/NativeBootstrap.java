package com.alvero.util;

import com.alvero.agent.AgentPaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

/**
 * Applies the JVM options file of the UI before anything else starts: each "-Dname=value" line
 * sets that system property unless the command line already set it. Lines starting with '#' are
 * comments.
 */
public final class NativeBootstrap {
  @NotNull
  public static final String CONFIG_FILE = AgentPaths.getInstallationFilePath("bin" + File.separator + "ui.ini");
  @NotNull
  public static final String configLocation = CONFIG_FILE;

  public static void init() {
    File file = new File(CONFIG_FILE);
    if (!file.isFile()) return;
    try {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        String s = line.trim();
        if (!s.startsWith("-D")) continue;
        int eq = s.indexOf('=');
        String name = eq == -1 ? s.substring(2) : s.substring(2, eq);
        String value = eq == -1 ? "" : s.substring(eq + 1);
        if (!name.isEmpty() && System.getProperty(name) == null) {
          System.setProperty(name, value);
        }
      }
    } catch (IOException e) {
      System.err.println("Cannot read " + file + ": " + e);
    }
  }
}
