/*
 * Tests how CommandLineArgs reads the program's command line: options that select a mode,
 * name=value options and the fallback to environment variables. The fallback test starts a child
 * JVM through runWithEnvironment, since the environment of the running JVM cannot be changed. The
 * child's main, PrintIdePort, prints getIdePort for the given arguments with Y_UI__IDEPORT set,
 * and the parent compares that printed text.
 */
package com.alvero.component;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandLineArgsTest {
  @Test
  void modeOptionCountsOnlyInFirstPlace() {
    CommandLineArgs export = new CommandLineArgs(new String[]{"-export", "a.snapshot", "out"});
    assertTrue(export.isExport());
    assertTrue(export.isSpecialMode());

    assertTrue(new CommandLineArgs(new String[]{"-extract-performance-snapshot", "a.snapshot"}).isSpecialMode());
    assertTrue(new CommandLineArgs(new String[]{"-reuse"}).isReuse());

    // -export after -open selects no mode, since only the first argument can.
    CommandLineArgs ui = new CommandLineArgs(new String[]{"-open", "a.snapshot", "-export"});
    assertFalse(ui.isExport());
    assertFalse(ui.isSpecialMode());
    assertFalse(new CommandLineArgs(new String[0]).isSpecialMode());
  }

  @Test
  void nameValueArguments() {
    CommandLineArgs cl = new CommandLineArgs(new String[]{"-ideport=10001", "-ideport=2", "-sessionid=77",
        "-snapshotdir=\"/tmp/snaps/\"", "-open", "x.snapshot"});
    // The first -ideport wins over the later -ideport=2.
    assertEquals(10001, cl.getIdePort());
    assertEquals(77L, cl.getSessionId());
    // The quotes around "/tmp/snaps/" and its trailing slash are removed.
    assertEquals("/tmp/snaps", cl.getSnapshotDir());
    assertEquals("x.snapshot", cl.getOpenPath());
    // -open with nothing after it gives null.
    assertNull(new CommandLineArgs(new String[]{"-open"}).getOpenPath());
    // A port that is not a number reads as -1.
    assertEquals(-1, new CommandLineArgs(new String[]{"-agentport=x"}).getAgentPort());
  }

  /** Y_UI_ variables are read only when the argument is absent; an empty argument still wins. */
  @Test
  void environmentFallback() throws Exception {
    assertEquals("4321", runWithEnvironment("4321"));
    assertEquals("10001", runWithEnvironment("4321", "-ideport=10001"));
    // -ideport= is present even though it is empty, so the variable's 4321 is ignored and the
    // empty value reads as -1.
    assertEquals("-1", runWithEnvironment("4321", "-ideport="));
  }

  private static String runWithEnvironment(String idePort, String... args) throws Exception {
    // The child needs the main classes for CommandLineArgs and the test classes for PrintIdePort.
    String classpath = location(CommandLineArgs.class) + File.pathSeparator + location(CommandLineArgsTest.class);
    String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
    String[] command = new String[4 + args.length];
    command[0] = java;
    command[1] = "-cp";
    command[2] = classpath;
    command[3] = PrintIdePort.class.getName();
    // The arguments follow the class name, so they reach PrintIdePort.main.
    System.arraycopy(args, 0, command, 4, args.length);
    ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
    // The child's environment starts as a copy of this JVM's, and only this variable is added.
    pb.environment().put("Y_UI__IDEPORT", idePort);
    Process process = pb.start();
    // All output is read before waitFor, so the child never blocks on a full pipe. stderr is
    // merged in, so an exception trace shows up in the failure message.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(0, process.waitFor(), output);
    return output;
  }

  private static String location(Class<?> cls) throws Exception {
    return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  public static final class PrintIdePort {
    public static void main(String[] args) {
      System.out.print(new CommandLineArgs(args).getIdePort());
    }
  }
}
