/*
 * Modal page dialog with a single text field for a comma-separated list of agent options, with
 * initial focus in that field and the OK button relabelled "Attach". After the dialog closes,
 * callers read the entry through getOptions.
 */
package com.alvero.ak.actions2;

import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PageDialog;
import com.alvero.ui.Spacing;
import com.alvero.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog to ask for new agent options.
 */
public final class AgentOptionsPanel extends PageDialog {
  @NotNull
  private final JTextField optionsField;

  public AgentOptionsPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    add(panel, "Center");

    // The width of 40 columns sets only the preferred size; it does not cap how much text can be
    // typed.
    optionsField = SwingUtils.createTextField(40);
    setInitialFocus(optionsField);

    panel.add(
      SwingUtils.createLabel("Comma-separated list of agent options:", optionsField),
      new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, Spacing.scale(0.25), 0))
    );
    panel.add(optionsField, new GridConstraints(0, 1, 2, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL));

    getOkAction().setText2("Attach");
    setHelpTopic(HelpTopics.STARTUP_OPTIONS);
  }

  /**
   * Gets the entered agent options.
   */
  public String getOptions() {
    // Leading and trailing whitespace is removed before StringUtils.normalize sees the text.
    return StringUtils.normalize(optionsField.getText().trim());
  }
}
