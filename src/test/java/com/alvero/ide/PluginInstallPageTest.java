/*
 * Walks the plugin installation wizard with a temporary installation whose plugin jar holds the
 * text plugin. It then checks that the jar was copied into a chosen plugins directory and that the
 * IDE was recorded in IdeProfileConfig. The installation directory system property and the
 * existing configuration file are saved first and restored in the finally block, because both are
 * process-wide or on-disk state that outlives the test. UI work runs on the event dispatch thread
 * through SwingDriver, and each window the wizard raises is found by its title or text before
 * anything in it is clicked.
 */
package com.alvero.ide;

import com.alvero.agent.AgentPaths;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingDriver;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Profile from within IDE": the wizard installs the IntelliJ IDEA plugin into the IDE's plugin
 * directory and records the IDE in the configuration that Open in IDE later reads.
 */
class PluginInstallPageTest {
  @TempDir
  Path dir;

  @Test
  void intellijPluginIsInstalledIntoTheChosenDirectory() throws Exception {
    File installation = dir.resolve("profiler").toFile();
    File jar = new File(installation, "lib/idea-plugin/acmeprof-for-idea.jar");
    jar.getParentFile().mkdirs();
    Files.writeString(jar.toPath(), "plugin");
    File plugins = dir.resolve("idea/config/plugins").toFile();
    plugins.mkdirs();
    // setProperty returns the previous value, or null if there was none, and the finally block
    // uses this to restore or clear the property.
    String oldInstallation = System.setProperty(AgentPaths.INSTALLATION_DIR_PROPERTY, installation.getPath());
    // Null here means no configuration existed, so the finally block deletes whatever the wizard
    // wrote instead of restoring old bytes.
    byte[] oldConfig = IdeProfileConfig.CONFIG_FILE.exists() ? Files.readAllBytes(IdeProfileConfig.CONFIG_FILE.toPath()) : null;
    try {
      SessionComponent session = SessionComponent.create(StartupMode.UI);
      UsageStatistics.current = session.getUsageStatistics();
      // A one-element array lets the lambda running on the event thread hand the page back to this
      // thread.
      PluginInstallPage[] page = new PluginInstallPage[1];
      SwingDriver.onEdt(() -> page[0] = new PluginInstallPage(session));
      // The dialog is queued with invokeLater rather than run and waited on, which leaves this
      // thread free to find the wizard window and drive it.
      EventQueue.invokeLater(() -> page[0].showDialog("Profile from within IDE"));
      JDialog wizard = SwingDriver.dialog("Profile from within IDE");

      SwingDriver.onEdt(() -> ((IdeChooserPanel) page[0].getCurrentStep()).select(IdeType.IDEA));
      SwingDriver.click(wizard, "Next >");
      // Picks the non-standard directory option. The editable field that this option brings up is
      // waited for next, because it may not be showing yet.
      SwingDriver.click(wizard, "IntelliJ IDEA is configured to use the non-standard plugins directory:");
      SwingDriver.waitFor("the directory field", () -> editableField(wizard) != null);
      SwingDriver.onEdt(() -> editableField(wizard).setText(plugins.getPath()));
      SwingDriver.click(wizard, "Finish");

      // Before copying, the wizard asks the user to close the IDE. After Continue it reports the
      // target directory, which must be the one typed in.
      SwingDriver.click(SwingDriver.dialogShowing("please close it before you continue"), "Continue");
      JDialog report = SwingDriver.dialogShowing("plugin has been installed to:");
      assertTrue(SwingDriver.texts(report).contains(plugins.getPath()), SwingDriver.texts(report));
      SwingDriver.click(report, "OK");
      SwingDriver.waitFor("wizard closed", () -> !wizard.isShowing());

      // The copied file must keep the source jar's name and hold exactly the text written into it.
      assertEquals("plugin", Files.readString(new File(plugins, jar.getName()).toPath()));
      IdeProfileConfig config = IdeProfileConfig.load();
      assertEquals(IdeType.IDEA.myName, config.pluginIde);
      assertEquals(IdeType.IDEA.buildId, config.pluginVersion);
    } finally {
      if (oldInstallation == null) System.clearProperty(AgentPaths.INSTALLATION_DIR_PROPERTY);
      else System.setProperty(AgentPaths.INSTALLATION_DIR_PROPERTY, oldInstallation);
      if (oldConfig == null) IdeProfileConfig.CONFIG_FILE.delete();
      else Files.write(IdeProfileConfig.CONFIG_FILE.toPath(), oldConfig);
    }
  }

  /**
   * Depth-first search for the first text component under root that is showing, enabled and
   * editable. It returns null until such a field exists, which is what the waitFor above polls
   * for.
   */
  private static JTextComponent editableField(Container root) {
    for (Component c : root.getComponents()) {
      if (c instanceof JTextComponent && c.isShowing() && c.isEnabled() && ((JTextComponent) c).isEditable()) return (JTextComponent) c;
      if (c instanceof Container) {
        JTextComponent t = editableField((Container) c);
        if (t != null) return t;
      }
    }
    return null;
  }
}
