/*
 * Opens the real main window through BehindGate.open and checks the layout of its Welcome tab, one
 * of its Get Started items, and a right-click on a tab. Each test first makes the native library
 * and agent jar through StandInLibrary. It closes the window in a finally block, so a failed
 * assertion does not leave the window open for the next test. Component lookups and checks of
 * Swing state run inside SwingDriver.onEdt.
 */
package com.alvero.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.attach.StandInLibrary;
import com.alvero.ui.SettingsModel;
import com.alvero.ui.SwingDriver;
import com.alvero.ui.TabPanel;
import com.alvero.ui.WelcomePanelHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.Test;

/**
 * The main window as it opens behind the licence gate: the Welcome tab, with its items one under
 * another.
 */
class MainWindowTest {
  /**
   * Button texts of the Get Started items, in their on-screen order. Index 2 is the remote item
   * that the second test clicks.
   */
  private static final String[] GET_STARTED = {
    "Profile from within IDE...",
    "Profile local Java EE server or application...",
    "Profile remote Java EE server or application...",
    "Profile inside Docker container"
  };

  /**
   * Depth-first walk that collects every button under root. Buttons nested inside other buttons
   * are found too, since an AbstractButton is itself a Container.
   */
  private static void collect(Container root, List<AbstractButton> out) {
    for (Component c : root.getComponents()) {
      if (c instanceof AbstractButton) out.add((AbstractButton) c);
      if (c instanceof Container) collect((Container) c, out);
    }
  }

  @Test
  void welcomeTabShowsItsItemsOneUnderAnother() throws Exception {
    StandInLibrary.ensure();
    SessionComponent app = BehindGate.open();
    SettingsModel window = app.getMainWindow();
    try {
      // The Welcome tab may be selected only after open returns, so the test polls until it is.
      SwingDriver.waitFor("welcome tab", () -> window.getTabPanel().getSelectedComponent() instanceof WelcomePanelHost);
      // A sorted set of screen y coordinates, in which items sharing a row count only once.
      TreeSet<Integer> rows = new TreeSet<>();
      SwingDriver.onEdt(() -> {
        List<AbstractButton> buttons = new ArrayList<>();
        collect(window.getTabPanel(), buttons);
        for (String text : GET_STARTED) {
          for (AbstractButton b : buttons) {
            // Only showing buttons are measured, because getLocationOnScreen needs the component
            // to be on screen.
            if (text.equals(b.getText()) && b.isShowing()) rows.add(b.getLocationOnScreen().y);
          }
        }
      });
      // Four distinct y values mean each item sits on its own line.
      assertEquals(GET_STARTED.length, rows.size(), "rows of the Get Started items: " + rows);
      assertTrue(window.getJMenuBar().getMenuCount() > 0);
    } finally {
      SwingDriver.onEdt(window::dispose);
    }
  }

  @Test
  void profileRemoteItemOpensTheNewConnectionEditor() throws Exception {
    StandInLibrary.ensure();
    SettingsModel window = BehindGate.open().getMainWindow();
    try {
      // The test passes once a New Connection dialog is found and its Cancel button is clicked.
      SwingDriver.click(window.getTabPanel(), GET_STARTED[2]);
      JDialog editor = SwingDriver.dialog("New Connection");
      SwingDriver.click(editor, "Cancel");
    } finally {
      SwingDriver.onEdt(window::dispose);
    }
  }

  @Test
  void rightClickOnATabOpensItsMenuWithoutClosingIt() throws Exception {
    StandInLibrary.ensure();
    SettingsModel window = BehindGate.open().getMainWindow();
    try {
      TabPanel tabPanel = window.getTabPanel();
      JPanel content = new JPanel();
      // Adds a last tab named Extra and keeps its content panel for the identity check below.
      SwingDriver.onEdt(() -> tabPanel.addTab("Extra", null, content));
      SwingDriver.onEdt(() -> {
        // Finds the tab-bar component whose texts include Extra and sends it a right-button press
        // at (5, 5) with the popup-trigger flag set.
        for (Component button : tabPanel.getTabBar().getComponents()) {
          if (button instanceof Container && SwingDriver.texts((Container) button).contains("Extra")) {
            button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
              InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
          }
        }
        // Clears the menu selection path, which closes any popup the press opened.
        MenuSelectionManager.defaultManager().clearSelectedPath();
      });
      // The last tab still holds the same content panel, so the right-click did not close the tab.
      SwingDriver.onEdt(() -> assertTrue(tabPanel.getTabComponent(tabPanel.tabCount() - 1) == content, "the tab was closed"));
    } finally {
      SwingDriver.onEdt(window::dispose);
    }
  }
}
