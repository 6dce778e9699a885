/*
 * Checks that acceptance of the agreement in a headless session is held as a marker file in the
 * app home. Without the file the agreement is not accepted and asking for acceptance fails instead
 * of waiting; setting it accepted creates the file and yields an already completed future, and
 * revoking it deletes the file again.
 */
package com.alvero.eula;

import com.alvero.component.HomeSession;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EulaAgreementTest {
  @TempDir
  File home;

  /**
   * The agreement of a headless session, in the app home of this test.
   */
  private EulaAgreement agreement() {
    // Each call creates a new headless session on the temporary home, so state is kept only in the
    // marker file.
    SessionComponent session = HomeSession.create(StartupMode.HEADLESS, home);
    return session.getEulaAgreement();
  }

  @Test
  void acceptanceIsTheMarkerFile() throws Exception {
    EulaAgreement agreement = agreement();
    File marker = new File(home, ".agreement-accepted");

    // without the marker a headless start refuses instead of asking
    assertFalse(agreement.isAccepted());
    // A headless start has no one to ask, so acceptanceFuture throws.
    assertThrows(RuntimeException.class, agreement::acceptanceFuture);

    agreement.setAccepted(true);
    assertTrue(marker.isFile());
    Future<Boolean> accepted = agreement.acceptanceFuture();
    // Once accepted, the future is complete at once and holds true.
    assertTrue(accepted.isDone());
    assertTrue(accepted.get());

    agreement.setAccepted(false);
    // Revoking removes the marker, so the agreement reads as not accepted.
    assertFalse(marker.exists());
    assertFalse(agreement.isAccepted());
  }
}
