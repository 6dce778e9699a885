/*
 * Wizard step wrapping a ProfilerOptionsPanel that builds the agent startup options and, where it
 * shows one, a JVM bitness choice. handleRequest resets that panel for the integration's server
 * type. validate settles the bitness, checks the built options through Natives, and stores them on
 * the integration. context.integration must be non-null before either method runs.
 */
package com.alvero.ak.connectivity;

import com.alvero.Natives;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.serverconfig.ServerIntegration;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class StartupOptionsPanel
  implements WizardStep<SettingsContext> {
  @NotNull
  private final JPanel panel;
  @NotNull
  private final ProfilerOptionsPanel bitnessPanel;
  
  StartupOptionsPanel(@NotNull Icons icons) {
    this.panel = new JPanel(new GridBagLayout());
    this.bitnessPanel = new ProfilerOptionsPanel(icons);
    // GridBagLayout collapses the empty rows 0 to 4, so only the order of rows 5 and 6 matters.
    // The row-6 label has vertical weight 1.0 and pushes the options panel to the top.
    this.panel.add(this.bitnessPanel, new GridConstraints(0, 5, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, Fill.BOTH, new Insets(0, 0, 3, 0)));
    this.panel.add(new JLabel(""), new GridConstraints(0, 6, 1, 1, 1.0D, 1.0D, Anchor.NORTHWEST, Fill.BOTH, new Insets(0, 0, 3, 0)));
  }
  
  @Override
  @NotNull
  public JComponent getComponent() {
    return this.panel;
  }
  
  @Override
  public boolean handleRequest(@NotNull SettingsContext context) {
    ServerIntegration serverIntegration = context.integration;
    if (serverIntegration == null) {
      Assertions.fail();
    }
    // The server type is set before the reset and refresh so both work from the new type.
    this.bitnessPanel.setServerType(serverIntegration.getServerType());
    this.bitnessPanel.resetOptions();
    this.bitnessPanel.refreshState();
    return false;
  }
  
  @Override
  @Nullable
  public String validate(@NotNull SettingsContext context, @NotNull WizardPage.Direction direction) {
    ServerIntegration serverIntegration = context.integration;
    if (serverIntegration == null) {
      Assertions.fail();
    }
    // Without a bitness chooser, the integration's is64Bit value is left as it was.
    if (this.bitnessPanel.bitnessChooser != null) {
      Boolean is64Bit = this.bitnessPanel.bitnessChooser.getSelected();
      if (is64Bit == null) {
        // the bitness is only asked for when going forward
        if (direction == WizardPage.Direction.BACKWARD)
          return null; 
        // Option 0 is "64-Bit" and the default, option 1 is "32-Bit". Any other result, such as
        // closing the dialog, returns the cancel marker instead of an error text.
        int choice = MessageDialogs.showOption("Select JVM bitness", "Example Studio 2021.6-b257", new String[] { "64-Bit", "32-Bit" }, 0, MessageDialogs.getQuestionIcon());
        if (choice != 0 && choice != 1)
          return "CANCELED_BY_USER"; 
        is64Bit = Boolean.valueOf((choice == 0));
        // Writing the answer back into the chooser means a later validate finds a selection and
        // does not ask again.
        this.bitnessPanel.bitnessChooser.select(is64Bit.booleanValue());
      } 
      serverIntegration.is64Bit = is64Bit.booleanValue();
    } 
    AgentOptions agentOptions = this.bitnessPanel.optionsBuilder;
    String invalidOption = Natives.validateStartupOptions(agentOptions.joinOptions());
    if (!invalidOption.isEmpty())
      return "Invalid option: " + invalidOption; 
    // The options are stored on the integration only after the native check has accepted them.
    serverIntegration.setAgentOptions(agentOptions);
    return null;
  }
}
