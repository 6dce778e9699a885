/*
 * Starts the agent as a separate JVM for the controller tests and stops it again. The agent source
 * is compiled once per test JVM into a temporary class directory. Each instance makes its own
 * temporary home and snapshot directory, launches the agent with them and the requested port, and
 * reads the actual port from the agent's first line of output. close ends the process, waits for
 * it and deletes the home.
 */
package com.alvero.controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Runs the stand-in agent (stubs/agent/StandInAgent.java) as a separate JVM, with its home and
 * snapshot directory in a temporary directory.
 */
public final class StandInAgentProcess implements AutoCloseable {
  /**
   * Compiled once and shared by every instance in this JVM.
   */
  private static File ourClasses;

  final File home;
  final File snapshots;
  final Process process;
  public final int port;

  /**
   * A port of 0 lets the agent choose one; passing the port of an earlier agent reuses it.
   */
  public StandInAgentProcess(int port) throws IOException {
    home = Files.createTempDirectory("standin-agent").toFile();
    snapshots = new File(home, "snapshots");
    // Runs the same Java installation that runs the tests.
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // user.home points at the temporary home so the agent's own files stay inside it.
    process = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", classes().getPath(), "StandInAgent",
                                 "--port", Integer.toString(port), "--dir", snapshots.getPath())
      .redirectError(ProcessBuilder.Redirect.INHERIT)
      .start();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    String line = reader.readLine();
    // The first output line must announce the port, for example "listening on 40123", which gives
    // port 40123; a null line means the process ended without printing.
    if (line == null || !line.startsWith("listening on ")) {
      // The process is killed here because a failed constructor returns no object whose close
      // could stop it.
      process.destroyForcibly();
      throw new IOException("the stand-in agent did not start: " + line);
    }
    this.port = Integer.parseInt(line.substring("listening on ".length()).trim());
  }

  /**
   * Synchronized so instances created on several threads compile the source only once.
   */
  private static synchronized File classes() throws IOException {
    if (ourClasses == null) {
      File dir = Files.createTempDirectory("standin-agent-classes").toFile();
      File source = new File(System.getProperty("user.dir"), "stubs/agent/StandInAgent.java");
      // Null streams make the compiler use the standard ones; any nonzero result means compilation
      // failed.
      int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", dir.getPath(), source.getPath());
      if (rc != 0) throw new IOException("cannot compile " + source);
      ourClasses = dir;
      // The compiled classes outlive each agent and are removed only when the JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir)));
    }
    return ourClasses;
  }

  @Override
  public void close() throws InterruptedException {
    process.destroy();
    // Waits for the process to exit before its home is deleted.
    process.waitFor();
    delete(home);
  }

  private static void delete(File dir) {
    try (Stream<Path> files = Files.walk(dir.toPath())) {
      // Reverse order puts entries before their parent directories, so directories are empty when
      // their turn comes; failed deletions are ignored.
      files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
    catch (IOException ignored) {
    }
  }
}
