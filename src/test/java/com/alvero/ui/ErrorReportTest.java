package com.alvero.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvero.actions.OpenSnapshotAction;
import com.alvero.attach.StandInLibrary;
import com.alvero.component.BehindGate;
import com.alvero.component.SessionComponent;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * Failures that reach the event thread: a user's mistake (ProfilerException) shows its message,
 * anything else the stack-trace dialog.
 */
class ErrorReportTest {
  @Test
  void mistakeShowsItsMessageAndFailureItsStackTrace() throws Exception {
    StandInLibrary.ensure();
    SessionComponent app = BehindGate.open();
    File missing = new File("no-such.snapshot").getAbsoluteFile();
    try {
      // The message's owner is the active window; a window of an earlier test must not be it.
      SwingDriver.waitFor("main window active", () -> app.getMainWindow().isActive());
      EventQueue.invokeLater(() -> OpenSnapshotAction.openSnapshot(app, missing));
      JDialog message = SwingDriver.dialogShowing("File does not exist: " + missing);
      assertFalse(SwingDriver.texts(message).contains("Stack Trace:"));
      SwingDriver.click(message, "OK");
      EventQueue.invokeLater(() -> {
        throw new IllegalStateException("unexpected");
      });
      SwingDriver.click(SwingDriver.dialogShowing("Stack Trace:"), "Close");
    } finally {
      SwingDriver.onEdt(app.getMainWindow()::dispose);
    }
  }
}
