/*
 * Runs the launcher main classes in child JVMs and checks their exit codes and console text. Each
 * child gets this test's temporary home, the agent directory of the test run and headless AWT.
 * Only exit codes and text are compared, so the tests cover start-up checks and argument checks
 * without a display.
 */
package com.alvero;

import com.alvero.attach.StandInLibrary;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherTest {
  @TempDir
  File home;

  /**
   * Holds a child's exit status together with its combined stdout and stderr, decoded as UTF-8.
   */
  private static final class Result {
    final int exitCode;
    final String out;

    Result(int exitCode, String out) {
      this.exitCode = exitCode;
      this.out = out;
    }
  }

  /**
   * Runs a main class in a JVM of its own, without display and with this test's home directory.
   */
  private Result run(String mainClass, String... args) throws Exception {
    // The agent library must exist before a child reads yk.agent.dir.
    StandInLibrary.ensure();
    String agentDir = System.getProperty("yk.agent.dir");
    List<String> command = new ArrayList<>(Arrays.asList(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.awt.headless=true", "-Duser.home=" + home, "-Dyk.agent.dir=" + agentDir,
        "-cp", TestClassPath.get(), mainClass));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reads all output before waitFor. If the child filled the pipe and nobody drained it, it
    // could block and waitFor would never return.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Result(p.waitFor(), out);
  }

  @Test
  void launcherAcceptsOnlyJava11() throws Exception {
    Result r = run("com.alvero.Main");
    // On any feature release other than 11 the launcher refuses the Java version. On 11 it gets
    // past that check and fails at the display check instead, because the child is headless. Both
    // paths exit with 1.
    if (Runtime.version().feature() != 11) {
      assertEquals(1, r.exitCode, r.out);
      assertTrue(r.out.contains("it requires Java 11"), r.out);
    } else {
      // Java 11 without a display stops at the display check
      assertEquals(1, r.exitCode, r.out);
      assertTrue(r.out.contains("display is not available"), r.out);
    }
  }

  @Test
  void headlessCommandsRefuseBadUsageWithMinus12() throws Exception {
    Result export = run("com.alvero.Main1", "-export", "only-one-argument");
    // The process status is seen as an unsigned byte, so -12 arrives as -12 & 0xff = 244.
    assertEquals(-12 & 0xff, export.exitCode, export.out);
    assertTrue(export.out.contains("Usage: -export snapshot_file target_directory"), export.out);

    Result extract = run("com.alvero.Main1", "-extract-performance-snapshot");
    assertEquals(-12 & 0xff, extract.exitCode, extract.out);
    assertTrue(extract.out.contains("Usage: -extract-performance-snapshot memory_snapshot_file"), extract.out);
  }
}
