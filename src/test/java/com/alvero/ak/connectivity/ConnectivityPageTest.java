/*
 * Walks the local-application wizard for the TOMCAT server type through a real dialog and checks
 * the script that Finish writes. The test plants a startup script in a temporary directory and
 * opens the wizard. It then steps through the server type, startup options, connectivity and
 * settings steps, clicking Next and waiting for each step to appear. Finally it enters the
 * script's path, confirms the success message and reads the new script. findText supplies the
 * first editable text component of the settings step.
 */
package com.alvero.ak.connectivity;

import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.serverconfig.ServerType;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingDriver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Profile Local Application" from the Welcome tab: the wizard is walked step by step for a
 * Tomcat installation, and Finish writes its startup script.
 */
class ConnectivityPageTest {
  @TempDir
  Path dir;

  @Test
  void tomcatStartupScriptIsWrittenOnFinish() throws Exception {
    File script = dir.resolve("tomcat/bin/startup.sh").toFile();
    script.getParentFile().mkdirs();
    // Writes a small shell script; its path is typed into the settings step later.
    Files.writeString(script.toPath(), "#!/bin/sh\nexec \"$PRGDIR\"/\"$EXECUTABLE\" start \"$@\"\n");

    SessionComponent session = SessionComponent.create(StartupMode.UI);
    // The session's statistics are made the global instance before any UI is built.
    UsageStatistics.current = session.getUsageStatistics();
    ConnectivityPage[] page = new ConnectivityPage[1];
    SwingDriver.onEdt(() -> page[0] = new ConnectivityPage(session));
    // showDialog is queued rather than run through onEdt, so the test thread goes on to find the
    // dialog by its title.
    java.awt.EventQueue.invokeLater(() -> page[0].showDialog("Profile Local Application"));
    JDialog wizard = SwingDriver.dialog("Profile Local Application");

    SwingDriver.onEdt(() -> ((ServerTypePanel) page[0].getCurrentStep()).select(ServerType.TOMCAT));
    // Tomcat off Windows has no startup mode to choose, so the server settings step passes on
    SwingDriver.click(wizard, "Next >");
    SwingDriver.waitFor("startup options", () -> page[0].getCurrentStep() instanceof StartupOptionsPanel);
    // The 64-Bit choice is clicked only when the step offers it.
    if (SwingDriver.button(wizard, "64-Bit") != null) SwingDriver.click(wizard, "64-Bit");
    SwingDriver.click(wizard, "Next >");
    SwingDriver.waitFor("connectivity", () -> page[0].getCurrentStep() instanceof ProfilerConnectivityPanel);
    SwingDriver.click(wizard, "Next >");
    SwingDriver.waitFor("file step", () -> page[0].getCurrentStep() instanceof ProfilerSettingsPanel);
    SwingDriver.onEdt(() -> findText(page[0].getCurrentStep().getComponent()).setText(script.getPath()));
    SwingDriver.click(wizard, "Finish");

    JDialog done = SwingDriver.dialogShowing("successfully created");
    SwingDriver.click(done, "OK");
    SwingDriver.waitFor("wizard closed", () -> !wizard.isShowing());

    // The wizard writes its script beside the planted one, under a new name.
    String written = Files.readString(dir.resolve("tomcat/bin/startup_with_yjp.sh"));
    assertTrue(written.contains("=disablestacktelemetry,exceptions=disable,delay=10000,sessionname=Tomcat $JAVA_OPTS\""), written);
    // the default port range and the loopback listen mode add no option
    assertFalse(written.contains("port="), written);
    assertFalse(written.contains("listen="), written);
  }

  /**
   * Depth-first: each child is checked before its own descendants and before the next child, and
   * null comes back when no editable text component is found.
   */
  private static JTextComponent findText(java.awt.Container root) {
    for (java.awt.Component c : root.getComponents()) {
      if (c instanceof JTextComponent && ((JTextComponent) c).isEditable()) return (JTextComponent) c;
      if (c instanceof java.awt.Container) {
        JTextComponent t = findText((java.awt.Container) c);
        if (t != null) return t;
      }
    }
    return null;
  }
}
