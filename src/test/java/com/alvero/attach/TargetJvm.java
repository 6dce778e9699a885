package com.alvero.attach;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * A JVM for the tests to list and attach to: it prints "ready" and sleeps. Its home is the given
 * directory, where an agent attached to it writes its marker.
 */
public final class TargetJvm implements AutoCloseable {
  public final Process process;
  public final int pid;

  public TargetJvm(File home) throws IOException {
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    process = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", location(Main.class), Main.class.getName())
      .redirectError(ProcessBuilder.Redirect.INHERIT)
      .start();
    String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    if (!"ready".equals(line)) {
      process.destroyForcibly();
      throw new IOException("the target JVM did not start: " + line);
    }
    pid = (int) process.pid();
  }

  /**
   * The directory or jar a class comes from.
   */
  public static String location(Class<?> cls) {
    try {
      return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }

  public static final class Main {
    public static void main(String[] args) throws InterruptedException {
      System.out.println("ready");
      System.out.flush();
      Thread.sleep(10 * 60 * 1000L);
    }
  }
}
