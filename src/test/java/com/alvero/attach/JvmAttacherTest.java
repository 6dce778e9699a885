/*
 * Exercises JvmAttacher against a real child JVM started by TargetJvm. The test attaches, waits
 * for the agent's marker to learn its port, and then queries that agent through
 * ProfilerController. Other tests check Java version parsing and an attach to an ended process.
 * setUp makes the native library and agent jar through StandInLibrary and points user.home at a
 * temporary directory for each test, and tearDown restores the previous value.
 */
package com.alvero.attach;

import com.alvero.controller.ProfilerController;
import com.alvero.remote.AttachResult;
import com.alvero.util.NetUtils;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JvmAttacherTest {
  @TempDir
  File home;
  private String oldHome;

  @BeforeEach
  void setUp() throws Exception {
    StandInLibrary.ensure();
    // the agent writes its marker in the target's home, where the attacher looks for it
    oldHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getPath());
  }

  @AfterEach
  void tearDown() {
    System.setProperty("user.home", oldHome);
  }

  @Test
  void attachedJvmAnswersAsProfiledApplication() throws Exception {
    try (TargetJvm target = new TargetJvm(home)) {
      // The three nulls and the false flag are passed as given; the test only requires a result
      // without an error.
      AttachResult result = JvmAttacher.attach(target.pid, null, null, null, false);
      assertFalse(result.hasError(), result.getErrorMessage());

      // Waits up to the limit of 10 that it is given and returns the port the agent listens on. A
      // value of 0 or less means no marker appeared.
      int port = JvmAttacher.waitForMarker(10, target.pid);
      assertTrue(port > 0, "no marker of the attached agent");
      ProfilerController controller = new ProfilerController(NetUtils.getLocalhost(), port);
      // The agent answers with the pid of the process it runs in, which must be the pid the child
      // was started with.
      assertEquals(target.pid, controller.getPid());
    }
  }

  @Test
  void java8VersionOutputIsSupported() {
    String java8 = "java version \"1.8.0_292\"\nJava(TM) SE Runtime Environment (build 1.8.0_292-b10)\n";
    assertEquals(8, JvmAttacher.parseJavaVersion(java8));
    assertFalse(JvmAttacher.isUnsupportedVersion(java8, null));
  }

  @Test
  void endedProcessIsNotAttached() throws Exception {
    TargetJvm target = new TargetJvm(home);
    // The process is destroyed and waited for before the attach, so its pid no longer belongs to a
    // running process.
    target.close();
    AttachResult result = JvmAttacher.attach(target.pid, null, null, null, false);
    // attach reports the ended process through result code 36 and this message, rather than by
    // throwing.
    assertEquals(36, result.result);
    assertEquals("The process is not running", result.getErrorMessage());
  }
}
