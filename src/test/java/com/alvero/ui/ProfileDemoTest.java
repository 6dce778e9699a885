package com.alvero.ui;

import com.alvero.agent.AgentPaths;
import com.alvero.ak.actions2.SessionPanel;
import com.alvero.attach.StandInLibrary;
import com.alvero.component.BehindGate;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.LocalController;

import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * "Profile demo" on the Welcome tab: it starts the stand-in demo (built into
 * target/samples/demo/classes) under the stand-in agent, connects to the agent's port and goes on
 * to CaptureLauncher.openProfilerView, whose licence check refuses; behind the gate the demo's
 * live session opens.
 */
class ProfileDemoTest {
  @Test
  void profileDemoConnectsToTheDemosAgent() throws Exception {
    StandInLibrary.ensure();
    String oldInstallation = System.setProperty(AgentPaths.INSTALLATION_DIR_PROPERTY, "target");
    SessionComponent app = BehindGate.open();
    SettingsModel window = app.getMainWindow();
    ProcessHandle[] demo = new ProcessHandle[1];
    try {
      SwingDriver.click(window.getTabPanel(), "Profile demo");
      SwingDriver.waitFor("the demo process", () -> (demo[0] = demoProcess().orElse(null)) != null);
      // only a connected controller reaches openProfilerView, where the licence check refuses
      SwingDriver.dialogShowing("CaptureLauncher.openProfilerView");

      String agentOption = Arrays.stream(demo[0].info().arguments().get()).filter(a -> a.startsWith("-agentpath:")).findFirst().get();
      int port = Integer.parseInt(agentOption.substring(agentOption.indexOf("port=") + 5));
      LocalController controller = new LocalController(port);
      assertEquals(demo[0].pid(), controller.getPid());
      assertEquals("DemoApp", controller.getSessionName());
      SessionPanel[] view = new SessionPanel[1];
      SwingDriver.onEdt(() -> view[0] = BehindGate.openProfilerView(app, controller));
      SwingDriver.waitFor("the demo's live session", () -> window.getTabPanel().getSelectedComponent() == view[0] && view[0].isShowing());
    } finally {
      if (demo[0] != null) demo[0].destroy();
      SwingDriver.onEdt(window::dispose);
      if (oldInstallation == null) System.clearProperty(AgentPaths.INSTALLATION_DIR_PROPERTY);
      else System.setProperty(AgentPaths.INSTALLATION_DIR_PROPERTY, oldInstallation);
    }
  }

  private static Optional<ProcessHandle> demoProcess() {
    return ProcessHandle.current().children()
      .filter(p -> p.info().arguments().map(a -> Arrays.asList(a).contains("DemoApp")).orElse(false)).findFirst();
  }
}
