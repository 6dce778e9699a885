/*
 * Opens the license wizard in a UI session on a temporary home and checks which of five known
 * navigation buttons each page shows. It visits the start page, the key page, then goes back and
 * visits the evaluation page. Buttons are looked up on the event dispatch thread in a fixed
 * candidate order, so the expected lists must follow that order. The finally block presses Exit
 * and waits for the dialog to close, so no window outlives the test.
 */
package com.alvero.license.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.attach.StandInLibrary;
import com.alvero.component.HomeSession;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingDriver;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence window as a new user walks it: each choice leads to its own page, and each page
 * shows its own buttons. Nothing here activates anything.
 */
class LicenseWizardTest {
  @TempDir
  File home;

  /**
   * Tries each candidate label in the array's order and keeps the ones that SwingDriver.button
   * finds in the content pane. The result therefore lists labels in that order, for example "<
   * Back", "Activate", "Exit" on the key page.
   */
  private static List<String> buttons(JDialog dialog) throws Exception {
    List<String> texts = new ArrayList<>();
    SwingDriver.onEdt(() -> {
      for (String t : new String[]{"< Back", "Next >", "Activate", "Exit", "Finish"}) {
        AbstractButton b = SwingDriver.button(dialog.getContentPane(), t);
        if (b != null) texts.add(t);
      }
    });
    return texts;
  }

  @Test
  void eachChoiceLeadsToItsPageWithItsButtons() throws Exception {
    StandInLibrary.ensure();
    SessionComponent session = HomeSession.create(StartupMode.UI, home);
    UsageStatistics.current = session.getUsageStatistics();
    EventQueue.invokeLater(() -> {
      LicenseWizard wizard = new LicenseWizard(new WizardState(), session.getProxySettingsManager(), session.getNotificationManager(),
                                               session.getCaptureFactory(), session.getIcons());
      // The cancel button is relabelled because the button checks and the final click look it up
      // as Exit.
      wizard.getCancelButton().setText("Exit{x}");
      wizard.showDialog("Activate");
    });
    JDialog dialog = SwingDriver.dialog("Activate");
    try {
      // The start page offers only Next > and Exit.
      assertEquals(List.of("Next >", "Exit"), buttons(dialog));

      SwingDriver.click(dialog, "Activate Nimbus Tracker");
      SwingDriver.waitFor("key page", () -> SwingDriver.texts(dialog).contains("Enter License Key"));
      assertEquals(List.of("< Back", "Activate", "Exit"), buttons(dialog));

      SwingDriver.click(dialog, "< Back");
      SwingDriver.click(dialog, "Evaluate Nimbus Tracker");
      SwingDriver.waitFor("evaluation page", () -> SwingDriver.texts(dialog).contains("Obtain Evaluation License"));
      assertEquals(List.of("< Back", "Exit"), buttons(dialog));
      // The evaluation page must not widen the dialog beyond 1280 pixels.
      assertTrue(dialog.getWidth() <= 1280, "wizard width " + dialog.getWidth());
    } finally {
      SwingDriver.click(dialog, "Exit");
      SwingDriver.waitFor("closed", () -> !dialog.isShowing());
    }
  }
}
