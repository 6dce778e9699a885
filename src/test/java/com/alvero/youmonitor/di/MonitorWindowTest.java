package com.alvero.youmonitor.di;

import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingDriver;
import com.alvero.ui.config.ConfigHolder;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The repositories area's window, opened by the start of the monitor component that AppComponent2
 * hands on: its own menu, and Help | About from it.
 */
class MonitorWindowTest {
  @Test
  void aboutFromTheAreaMenu() throws Exception {
    // as at a start: no statistics yet, the area's own become the current ones
    UsageStatistics.current = null;
    MonitorComponent monitor = SessionComponent.create(StartupMode.UI).getParent().getProfileRegistry().build();
    JFrame[] frame = new JFrame[1];
    JMenuItem[] about = new JMenuItem[1];
    monitor.getMonitorSession().start();
    SwingDriver.waitFor("the area's window", () -> ConfigHolder.instance == monitor.getEventDispatcher() && monitor.getEventDispatcher().getFrame().isShowing());
    SwingDriver.onEdt(() -> {
      frame[0] = monitor.getEventDispatcher().getFrame();
      JMenu help = frame[0].getJMenuBar().getMenu(2);
      help.doClick();
      for (Component item : help.getMenuComponents()) {
        if (item instanceof JMenuItem && "About AlveRo YouMonitor".equals(((JMenuItem) item).getText())) about[0] = (JMenuItem) item;
      }
      MenuSelectionManager.defaultManager().clearSelectedPath();
    });
    try {
      assertNotNull(about[0]);
      EventQueue.invokeLater(about[0]::doClick);
      JDialog dialog = SwingDriver.dialog("About AlveRo YouMonitor");
      assertTrue(SwingDriver.texts(dialog).contains("Built on"), SwingDriver.texts(dialog));
      SwingDriver.click(dialog, "OK");
    } finally {
      SwingDriver.onEdt(frame[0]::dispose);
    }
  }
}
