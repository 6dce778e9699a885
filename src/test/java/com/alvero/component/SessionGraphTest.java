/*
 * Builds the application component in headless mode on a temporary home and checks the session
 * components it hands out. The app helper fills a ConfigModule with the home, a config
 * subdirectory and the command-line arguments, and each test then builds sessions through the
 * application's builder handle. One test checks the concrete classes bound in a headless session
 * and that an -ideport argument reaches the args parser. The other checks which objects all
 * sessions share and which each session gets for itself.
 */
package com.alvero.component;

import com.alvero.eula.RejectingEulaAgreement;
import com.alvero.license.OfflineActivator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionGraphTest {
  @TempDir
  File home;

  /**
   * Each call builds a new application, so two calls never share state; sessions of one
   * application come from getBuilderHandle on the same result.
   */
  private AppComponent app(String... args) {
    ConfigModule module = new ConfigModule(StartupMode.HEADLESS);
    module.setAppHome(home);
    module.setConfigDir(new File(home, "config"));
    module.setCommandLineArgs(args);
    return AppComponent2.builder().setModule(module).build();
  }

  @Test
  void headlessSessionIsBuiltFromTheRealClasses() {
    SessionComponent session = app("-ideport=10001").getBuilderHandle().build();

    assertTrue(session.getCaptureFactory() instanceof OfflineActivator);
    assertTrue(session.getEulaAgreement() instanceof RejectingEulaAgreement);
    assertTrue(session.getExitHandler() instanceof DefaultExitHandler);
    assertEquals(10001, session.getArgsParser().getIdePort());
    // The session's settings registry must be the very object its parent application holds.
    assertSame(session.getParent().getSettingsRegistry(), session.getSettingsRegistry());
    // Two calls return one controller, so the session keeps a single instance instead of making
    // one per call.
    assertSame(session.getSettingsController(), session.getSettingsController());
  }

  @Test
  void sessionsShareTheApplicationButNotTheirOwnObjects() {
    AppComponent app = app();
    SessionComponent first = app.getBuilderHandle().build();
    SessionComponent second = app.getBuilderHandle().build();

    assertSame(first.getSaveScheduler(), second.getSaveScheduler());
    assertSame(first.getIcons(), second.getIcons());
    assertSame(first.getFilterManager(), first.getFilterManager());
    // Unlike the save scheduler and icons above, which come from the application, each session
    // gets its own filter manager and capture factory.
    assertNotSame(first.getFilterManager(), second.getFilterManager());
    assertNotSame(first.getCaptureFactory(), second.getCaptureFactory());
  }
}
