/*
 * Checks that a headless session's license manager refuses to issue a license in three setups: no
 * license file, a key that points at a local license server which issues none, and a key with
 * license text that is not accepted on this host. The helper gate writes am.txt into the temporary
 * home before building the session on it. The helper refusal calls acquireLicenseAsync, expects a
 * RuntimeException, asserts that no current license was set, and returns the wrapped cause for the
 * test to classify.
 */
package com.alvero.license;

import com.alvero.attach.StandInLibrary;
import com.alvero.component.HomeSession;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseGateTest {
  @TempDir
  File home;

  @BeforeAll
  static void nativeLibrary() throws Exception {
    // Called once for the whole class, before any session is created.
    StandInLibrary.ensure();
  }

  /**
   * The license manager of a headless session whose app home holds the given am.txt.
   */
  private LicenseManager2 gate(String licenseConfig) throws Exception {
    // When the argument is null no am.txt is written, which gives the no-license case.
    if (licenseConfig != null) {
      Files.write(new File(home, "am.txt").toPath(), licenseConfig.getBytes(StandardCharsets.UTF_8));
    }
    SessionComponent session = HomeSession.create(StartupMode.HEADLESS, home);
    return session.getCaptureFactory();
  }

  private static Throwable refusal(LicenseManager2 gate) {
    RuntimeException e = assertThrows(RuntimeException.class, gate::acquireLicenseAsync);
    assertNull(gate.getCurrentLicense());
    return e.getCause();
  }

  @Test
  void withoutLicenseTheGateStays() throws Exception {
    assertTrue(refusal(gate(null)) instanceof LicenseDeniedException);
  }

  @Test
  void neitherLicenseServerNorLicenseTextPasses() throws Exception {
    // The server stub is started with port 0, and its first output line reports the port it
    // actually bound, which is parsed below.
    Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/license-server/LicenseServer.java", "0").redirectErrorStream(true).start();
    try {
      String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
      assertTrue(line != null && line.startsWith("listening on "), line);
      String port = line.substring("listening on ".length());

      Throwable denied = refusal(gate("#key=ABC-123:127.0.0.1:" + port + "\n"));
      assertTrue(denied instanceof LicenseException && denied.getMessage().contains("issues no licenses"), String.valueOf(denied));
    } finally {
      // The server is stopped before the last case, which needs no server.
      server.destroy();
    }

    // This key has no server address, only a second line of license text. It must be refused with
    // HostMismatchException.
    Throwable undecoded = refusal(gate("#key=ABC-123\nAM0123456789MA\n"));
    assertTrue(undecoded instanceof HostMismatchException, String.valueOf(undecoded));
  }
}
