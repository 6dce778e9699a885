package com.alvero.ak.actions2;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvero.ak.actions.ToolbarButton;
import com.alvero.attach.StandInLibrary;
import com.alvero.component.BehindGate;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SwingDriver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Force GC in a live session of the stand-in agent, clicked twice: the GC count of the telemetry
 * rises after each click, and no error is shown.
 */
class ForceGcActionTest {
  private static ToolbarButton find(Container root) {
    for (Component c : root.getComponents()) {
      if (c instanceof ToolbarButton && ((ToolbarButton) c).getAction() instanceof ForceGcAction) return (ToolbarButton) c;
      ToolbarButton b = c instanceof Container ? find((Container) c) : null;
      if (b != null) return b;
    }
    return null;
  }

  private static long gcCount(SnapshotDatabase db) {
    return db.getTelemetryValue(db.getLastIndex(), SnapshotDatabase.ALL_GC_COLLECTIONS);
  }

  @Test
  void forceGcTwiceRaisesTheGcCountWithoutError() throws Exception {
    StandInLibrary.ensure();
    // Runs the agent with the test's own Java installation, launching its source file directly and
    // passing on the test's user home.
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    Process agent = new ProcessBuilder(java, "-Duser.home=" + System.getProperty("user.home"), "stubs/agent/StandInAgent.java", "--no-workload")
      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    SessionComponent app = null;
    try {
      // Only the first output line is read; it carries the port after the "listening on " prefix.
      String line = new BufferedReader(new InputStreamReader(agent.getInputStream(), StandardCharsets.UTF_8)).readLine();
      app = BehindGate.open("-agentport=" + line.substring("listening on ".length()).trim());
      SessionPanel view = (SessionPanel) app.getMainWindow().getTabPanel().getSelectedComponent();
      SnapshotDatabase db = view.getDatabase();
      // Clicking waits until there is at least one telemetry record and the button is enabled.
      SwingDriver.waitFor("telemetry", () -> db.getLastIndex() >= 0 && find(view) != null && find(view).isEnabled());
      Robot robot = new Robot();
      for (int i = 0; i < 2; i++) {
        long before = gcCount(db);
        // The location is fetched again on each round, and the pointer lands 20 pixels into the
        // button.
        Point p = find(view).getLocationOnScreen();
        robot.mouseMove(p.x + 20, p.y + 20);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        SwingDriver.waitFor("GC count above " + before, () -> gcCount(db) > before);
      }
      // The pause after the last click gives an error dialog time to appear before the windows are
      // checked.
      Thread.sleep(1000);
      for (Window w : Window.getWindows()) {
        assertFalse(w.isShowing() && w instanceof Dialog && "Error".equals(((Dialog) w).getTitle()), "an error dialog is shown");
      }
    } finally {
      if (app != null) SwingDriver.onEdt(app.getMainWindow()::dispose);
      agent.destroy();
    }
  }
}
