/*
 * Dialog that wraps a TriggerPanel2 editor under an "Advanced Triggers" heading and a rule line,
 * building the editor from the trigger configuration string, the file name template and the UI
 * settings registry. Callers read the edited triggers through getTriggerListeners once the dialog
 * closes.
 */
package com.alvero.ak.actions2;

import com.alvero.settings.SettingsRegistry;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.LabelComponent;
import com.alvero.ui.PageDialog;
import com.alvero.ui.RuleLine;
import com.alvero.probes.triggers.MethodListener;
import com.alvero.probes.triggers.TriggerListener;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class TriggerPanel extends PageDialog {
  @NotNull
  private final TriggerPanel2 triggerPanel;

  public TriggerPanel(
    final @NotNull String triggerActionsStatus,
    final @NotNull String triggersConfiguration,
    final @NotNull String filenameTemplate,
    final @NotNull SettingsRegistry uiSettings
  ) {
    JPanel progressFrame = new JPanel(new GridBagLayout());
    var panel = new JPanel(new GridBagLayout());

    // The inner panel only fills horizontally inside the outer frame, while the editor within it
    // fills both ways.
    progressFrame.add(panel, new GridConstraints(0, 3, 1, 1, 1.0, 0.0, Anchor.CENTER, Fill.HORIZONTAL));
    panel.add(
      new LabelComponent("Advanced Triggers"),
      new GridConstraints(0, 0, 2, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 5, 3, 5))
    );
    panel.add(
      new RuleLine(),
      new GridConstraints(0, 1, 2, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, 0, 10, 0))
    );

    // The editor holds the trigger list; this dialog only delegates reads and additions to it.
    triggerPanel = new TriggerPanel2(triggersConfiguration, filenameTemplate, uiSettings);
    panel.add(
      triggerPanel,
      new GridConstraints(1, 3, 1, 1, 1.0, 1.0, Anchor.NORTHWEST, Fill.BOTH, new Insets(0, 5, 20, 5))
    );

    add(progressFrame, "Center");
    setHelpTopic(HelpTopics.TRIGGERS);
  }

  @Override
  public void onOk() {
    super.onOk();
  }

  @NotNull
  public ArrayList<? extends TriggerListener<?>> getTriggerListeners() {
    // Returns what the editor holds at call time; nothing here checks whether the dialog was
    // confirmed.
    return triggerPanel.getTriggers();
  }

  private void addTrigger(final MethodListener mi) {
    // Forwards to the same addListener call as addDefaultTrigger.
    triggerPanel.addListener(mi);
  }

  private void addDefaultTrigger(final MethodListener mi) {
    triggerPanel.addListener(mi);
  }
}
