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
    assertTrue(session.getProfileStore() instanceof RejectingEulaAgreement);
    assertTrue(session.getNotifier() instanceof DefaultExitHandler);
    assertEquals(10001, session.getArgsParser().getIdePort());
    assertSame(session.getParent().getStore(), session.getConnectionManager());
    assertSame(session.getStateStore(), session.getStateStore());
  }

  @Test
  void sessionsShareTheApplicationButNotTheirOwnObjects() {
    AppComponent app = app();
    SessionComponent first = app.getBuilderHandle().build();
    SessionComponent second = app.getBuilderHandle().build();

    assertSame(first.getConfig(), second.getConfig());
    assertSame(first.getEventLog(), second.getEventLog());
    assertSame(first.getReporter(), first.getReporter());
    assertNotSame(first.getReporter(), second.getReporter());
    assertNotSame(first.getCaptureFactory(), second.getCaptureFactory());
  }
}
