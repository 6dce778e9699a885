package com.alvero.ui3;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.component.HomeSession;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;

import java.awt.EventQueue;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A later launch with -agentport finds the running instance by its marker and hands the agent over
 * (AppLauncher.start, step 1), also when it names no snapshot directory.
 */
class InstanceHandOffTest {
  @TempDir
  File home;

  @Test
  void runningInstanceTakesTheAgentPort() throws Exception {
    SessionComponent session = HomeSession.create(StartupMode.HEADLESS, home);
    UiControlServer server = session.getUiControlServer();
    try {
      List<UiControlClient> instances = new InstanceFinder(".ym_ui_20161012_").discoverInstances().get();
      UiControlClient running = instances.stream().filter(c -> c.getPort() == server.getPort()).findFirst().orElseThrow();
      assertTrue(running.connect(1, 7, null));
      assertTrue(running.connect(1, 7, home.getPath()));
      // the instance opens the session's view (here: its snapshots, as no agent answers) on the event thread
      EventQueue.invokeAndWait(() -> { });
    } finally {
      server.destroy();
    }
  }
}
