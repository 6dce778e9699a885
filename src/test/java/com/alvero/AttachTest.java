/*
 * Starts Attach in a child JVM and checks only its exit code. A lone argument and a non-numeric
 * pid both give 33. A live target JVM with an agent file that does not exist gives 34. The same
 * live target with the real agent library and "port=0" gives 0.
 */
package com.alvero;

import com.alvero.attach.StandInLibrary;
import com.alvero.attach.TargetJvm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * com.alvero.Attach run as its own process, as JvmAttacher and a user run it.
 */
class AttachTest {
  private static int run(String... args) throws Exception {
    // Puts the test class path of Attach, through TargetJvm.location, on the child's command line,
    // so the child runs the same Attach class the test compiled.
    List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                                   "-cp", TargetJvm.location(Attach.class), Attach.class.getName()));
    command.addAll(List.of(args));
    // Output is merged and then discarded, so the child never stalls on a full pipe that nobody
    // reads.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // waitFor with a timeout returns false while the child still runs. The assertion then fails
    // the test before exitValue could throw on a live process.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    return process.exitValue();
  }

  @Test
  void exitCodes(@TempDir File home) throws Exception {
    // Makes sure the agent library under yk.agent.dir exists before any case names it.
    StandInLibrary.ensure();
    String agent = new File(System.getProperty("yk.agent.dir"), "libyoumonitor.so").getPath();
    assertEquals(33, run("1"));
    assertEquals(33, run("pid", agent));
    // The target JVM is closed when the block ends, so the pid stays valid only for the two cases
    // inside.
    try (TargetJvm target = new TargetJvm(home)) {
      assertEquals(34, run(Integer.toString(target.pid), new File(home, "missing.so").getPath()));
      assertEquals(0, run(Integer.toString(target.pid), agent, "port=0"));
    }
  }
}
