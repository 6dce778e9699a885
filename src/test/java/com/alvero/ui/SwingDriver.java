package com.alvero.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Works a shown UI as a user does: finds windows, buttons and texts, and clicks. Clicks are
 * queued to the event thread, so a modal dialog they open does not block the test.
 */
public final class SwingDriver {
  private SwingDriver() {
  }

  public static void onEdt(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }

  public static void waitFor(String what, BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 300; i++) {
      final boolean[] ok = new boolean[1];
      EventQueue.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
      if (ok[0]) return;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /**
   * The showing dialog whose title contains the text.
   */
  public static JDialog dialog(String title) throws Exception {
    final JDialog[] found = new JDialog[1];
    waitFor("dialog " + title, () -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title)) {
          found[0] = (JDialog) w;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /**
   * The showing dialog that shows the text.
   */
  public static JDialog dialogShowing(String text) throws Exception {
    final JDialog[] found = new JDialog[1];
    waitFor("dialog showing " + text, () -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && texts((JDialog) w).contains(text)) {
          found[0] = (JDialog) w;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  public static AbstractButton button(Container root, String text) {
    for (Component c : root.getComponents()) {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing()) return (AbstractButton) c;
      if (c instanceof Container) {
        AbstractButton b = button((Container) c, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  public static void click(Container root, String text) throws Exception {
    waitFor("button " + text, () -> {
      AbstractButton b = button(root, text);
      return b != null && b.isEnabled();
    });
    EventQueue.invokeLater(() -> button(root, text).doClick());
  }

  /**
   * All label and text field texts under root, one per line.
   */
  public static String texts(Container root) {
    StringBuilder sb = new StringBuilder();
    for (Component c : root.getComponents()) {
      if (c instanceof JLabel && ((JLabel) c).getText() != null) sb.append(((JLabel) c).getText()).append('\n');
      else if (c instanceof JTextComponent) sb.append(((JTextComponent) c).getText()).append('\n');
      if (c instanceof Container) sb.append(texts((Container) c));
    }
    return sb.toString();
  }
}
