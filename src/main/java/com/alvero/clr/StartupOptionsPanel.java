/*
 * Dialog page for editing agent startup options, shown one per line. Commas in the stored options
 * become line breaks for editing. They are turned back into commas both for native validation in
 * onOk and when getOptions builds the result.
 */
package com.alvero.clr;

import com.alvero.Natives;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Icons;
import com.alvero.ui.PageDialog;
import com.alvero.util.MessageDialogs;

import java.awt.Dimension;

import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

public final class StartupOptionsPanel extends PageDialog {
  @NotNull
  private final JTextArea optionsArea;
  @NotNull
  private final Icons icons;

  public StartupOptionsPanel(@NotNull AgentOptions options,
                             @NotNull Icons icons) {
    this.icons = icons;
    optionsArea = SwingUtils.createTextArea();
    PageDialog.prepareTextArea(optionsArea);
    SwingUtils.setupTextArea(optionsArea);
    add(SwingUtils.createLabeledScrollPane("Startup options one per line or comma-separated:", optionsArea, new Dimension(650, 350)), "Center");
    setInitialFocus(optionsArea);
    optionsArea.setText(options.joinOptions().replace(',', '\n'));
    setHelpTopic(HelpTopics.STARTUP_OPTIONS);
  }

  @Override
  public void onOk() {
    // A non-empty result is the error text, which the dialog shows; it then stays open because
    // super.onOk is skipped.
    String error = Natives.validateStartupOptions(optionsArea.getText().replace('\n', ','));

    if (!error.isEmpty()) {
      MessageDialogs.showOption("Invalid option: " + error, "Error - Acme Watcher 2021.6-b257", new String[] {"OK"}, 0, icons.errorIcon, HelpTopics.STARTUP_OPTIONS);

      return;
    }

    super.onOk();
  }

  public final AgentOptions getOptions() {
    // Reads the text area again instead of a stored copy, so it reflects whatever is currently
    // typed.
    return new AgentOptions(optionsArea.getText().replace('\n', ','));
  }
}
