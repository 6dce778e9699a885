/*
 * Drives the proxy dialog end to end. On the event thread it picks a manual proxy and types the
 * host and port, then confirms and saves. A second manager built over the same directory must then
 * report the manual type, route through the JVM-wide default ProxySelector and show the host again
 * in a reopened dialog. Both managers share the temp directory and the SaveScheduler, and each has
 * its own DisposableRegistry.
 */
package com.alvero.proxy;

import com.alvero.component.ConfigStore;
import com.alvero.component.DisposableRegistry;
import com.alvero.component.SaveScheduler;
import com.alvero.settings.SettingsRegistry;
import com.alvero.statistics.HeadlessUsageStatistics;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingDriver;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings | Proxy...: a manual proxy entered in the dialog is applied, saved and shown again.
 */
class ProxyConfigPanelTest {
  @TempDir
  Path dir;

  @Test
  void manualProxyFromTheDialogIsSavedAndReadBack() throws Exception {
    SaveScheduler saves = new SaveScheduler();
    DisposableRegistry disposables = new DisposableRegistry();
    // The static UsageStatistics.current is replaced before any panel is built, and it stores its
    // settings under the same temp directory.
    UsageStatistics.current = new HeadlessUsageStatistics(dir.toFile(), saves, disposables,
                                                          new SettingsRegistry(new ConfigStore(dir.toFile()), saves));
    ProxySettingsManager manager = new ProxySettingsManager(dir.toFile(), saves, disposables);
    try {
      // Opening the panel through invokeLater leaves the test thread free to drive it;
      // SwingDriver.dialog finds the dialog by its title.
      EventQueue.invokeLater(() -> new ProxyConfigPanel(manager).configureTitle());
      JDialog dialog = SwingDriver.dialog("Configure Proxy");
      SwingDriver.onEdt(() -> {
        // find counts only showing components, so the type is chosen before the text fields are
        // collected, and indices 0 and 1 are the host and port fields the manual type shows.
        find(dialog, JComboBox.class).get(0).setSelectedItem(ProxyType.MANUAL_PROXY);
        List<JTextField> fields = find(dialog, JTextField.class);
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText("3128");
      });
      SwingDriver.click(dialog, "OK");
      SwingDriver.waitFor("dialog closed", () -> !dialog.isShowing());
      // Saving and disposing the first manager before the second is built means the reload reads
      // what was written to disk.
      manager.save();
      disposables.dispose();

      DisposableRegistry disposables2 = new DisposableRegistry();
      ProxySettingsManager reloaded = new ProxySettingsManager(dir.toFile(), saves, disposables2);
      try {
        assertEquals(ProxyType.MANUAL_PROXY, reloaded.getSettings().getType());
        // Building the reloaded manager is enough to install the saved proxy as the default
        // selector; no settings are applied here.
        List<Proxy> proxies = ProxySelector.getDefault().select(new URI("https://www.example.com/"));
        assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
        assertEquals(3128, ((InetSocketAddress) proxies.get(0).address()).getPort());

        EventQueue.invokeLater(() -> new ProxyConfigPanel(reloaded).configureTitle());
        JDialog again = SwingDriver.dialog("Configure Proxy");
        // Waiting for two showing text fields means the manual fields are on screen. The host is
        // read before Cancel and checked after it, so a mismatch still leaves the dialog closed.
        SwingDriver.waitFor("the saved proxy", () -> find(again, JTextField.class).size() >= 2);
        String host = find(again, JTextField.class).get(0).getText();
        SwingDriver.click(again, "Cancel");
        assertEquals("127.0.0.1", host);
      } finally {
        disposables2.dispose();
      }
    } finally {
      disposables.dispose();
    }
  }

  /**
   * The showing components of the type, in layout order.
   */
  private static <T extends Component> List<T> find(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    // Depth-first walk. A matching component that is also a container, such as a JComboBox, is
    // still searched inside, and hidden containers are entered too, though none of their children
    // report isShowing.
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && c.isShowing()) found.add(type.cast(c));
      if (c instanceof Container) found.addAll(find((Container) c, type));
    }
    return found;
  }
}
