/*
 * Wizard step that edits the profiler agent's port range and listen address inside the
 * integration's AgentOptions. handleRequest parses the comma-joined options for "port=" and
 * "listen=" entries and loads them into a port field and a three-way radio group. validate checks
 * the fields, writes those two entries back into the same AgentOptions object, and has Natives
 * check the whole option string. The host field is enabled only while the custom mode is selected.
 * Both methods need context.integration to be non-null.
 */
package com.alvero.ak.connectivity;

import com.alvero.Natives;
import com.alvero.serverconfig.AgentOptions;
import com.alvero.serverconfig.IntegrationWizard;
import com.alvero.serverconfig.ServerIntegration;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.util.Assertions;
import com.alvero.util.HostValidator;
import com.alvero.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class ProfilerConnectivityPanel
  implements WizardStep<SettingsContext> {
  /**
   * LOCAL writes no listen entry and is chosen when there is none or it is "localhost". ALL writes
   * "listen=all". CUSTOM writes "listen=" followed by the host text.
   */
  private enum ConnectivityMode {
    ALL, CUSTOM, LOCAL
  }
  
  @NotNull
  private final JPanel panel = new JPanel(new GridBagLayout());
  
  @NotNull
  private final JTextField portRangeField;
  
  @NotNull
  private final JTextField hostField;
  
  @NotNull
  private final RadioGroupPanel<ConnectivityMode> modeGroup;

  /**
   * Lays out one column of rows: the port panel, the radio group, the host panel, then an empty
   * label whose vertical weight of 1.0 takes the spare height so the rows stay at the top.
   */
  ProfilerConnectivityPanel() {
    int row = 0;
    GridBagPanelBuilder portBuilder = new GridBagPanelBuilder(2);
    this.portRangeField = SwingUtils.createTextField(20);
    portBuilder.add(SwingUtils.createLabel("Profiler agent port range: {r}", this.portRangeField));
    portBuilder.addHorizontal(this.portRangeField);
    portBuilder.add(createNoteLabel("For example: 10001-10010 or 10021")).setInsetBottom(Spacing.scale(0.5D)).setGridWidth(2);
    this.panel.add(portBuilder.createPanel(), new GridConstraints(0, row++, 2, 1, 1.0D, 0.0D, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 0)));
    this.modeGroup = new RadioGroupPanel<>("Profiler connectivity options");
    this.modeGroup.addOption("Most security{M}", ConnectivityMode.LOCAL, IntegrationWizard.LOOPBACK_LISTEN_HELP);
    this.modeGroup.addOption("Easy access{E}", ConnectivityMode.ALL, IntegrationWizard.ALL_LISTEN_HELP);
    this.modeGroup.addOption("Advanced{A}", ConnectivityMode.CUSTOM, IntegrationWizard.SPECIFIC_IP_LISTEN_HELP);
    // Keeps the host field's enabled state in step with the option the user clicks.
    this.modeGroup.addActionListener(event -> updateHostEnabled());
    this.panel.add(this.modeGroup, new GridConstraints(0, row++, 1, 1, 1.0D, 0.0D, Anchor.WEST, Fill.HORIZONTAL, new Insets(Spacing.scale(1.5D), 0, 0, 0)));
    GridBagPanelBuilder gridBagPanelBuilder = new GridBagPanelBuilder(2);
    this.hostField = SwingUtils.createTextField(20);
    gridBagPanelBuilder.add(SwingUtils.createLabel("Host or IP address: {H}", this.hostField));
    gridBagPanelBuilder.addHorizontal(this.hostField);
    // the host row is indented to line up with the radio button texts
    this.panel.add(gridBagPanelBuilder.createPanel(), new GridConstraints(0, row++, 2, 1, 1.0D, 0.0D, Anchor.WEST, Fill.BOTH, new Insets(Spacing.scale(0.5D), this.modeGroup.getFirstButtonGap(), 0, 0)));
    this.panel.add(new JLabel(), new GridConstraints(0, row, 1, 1, 0.0D, 1.0D, Anchor.WEST, Fill.NONE));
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
    AgentOptions agentOptions = serverIntegration.agentOptions;
    String port = null;
    String listen = null;
    // If a prefix occurs more than once, the later entry overwrites the earlier one.
    for (String option : agentOptions.joinOptions().split(",")) {
      if (option.startsWith("port="))
        port = StringUtils.valueAfter(option, "port="); 
      if (option.startsWith("listen="))
        listen = StringUtils.valueAfter(option, "listen="); 
    } 
    // With no port entry the field shows "10001-10010", the same range that validate leaves out of
    // the options.
    String portRange = StringUtils.orDefault(port, "10001-10010");
    this.portRangeField.setText(portRange);
    if (listen == null || listen.equals("localhost")) {
      this.modeGroup.select(ConnectivityMode.LOCAL);
    } else if (listen.equals("all")) {
      this.modeGroup.select(ConnectivityMode.ALL);
    } else {
      this.hostField.setText(listen);
      this.modeGroup.select(ConnectivityMode.CUSTOM);
    } 
    // Called explicitly because selecting a button through the ButtonGroup does not fire the
    // buttons' action listeners.
    updateHostEnabled();
    return false;
  }
  
  private void updateHostEnabled() {
    this.hostField.setEnabled((this.modeGroup.getSelected() == ConnectivityMode.CUSTOM));
  }

  
  @Override
  @Nullable
  public String validate(@NotNull SettingsContext context, @NotNull WizardPage.Direction direction) {
    ServerIntegration serverIntegration = context.integration;
    if (serverIntegration == null) {
      Assertions.fail();
    }
    ConnectivityMode connectivityMode = this.modeGroup.getSelected();
    if (connectivityMode == null) {
      Assertions.fail();
    }
    String host = this.hostField.getText();
    if (connectivityMode == ConnectivityMode.CUSTOM && !HostValidator.isValid(host))
      return "Host is invalid"; 
    String portRange = this.portRangeField.getText().trim();
    if (!IntegrationWizard.isValidPortSpec(portRange))
      return "Port range is invalid"; 
    AgentOptions agentOptions = serverIntegration.agentOptions;
    // Old listen entries are removed first so at most one remains, and LOCAL adds none.
    agentOptions.removeOptionsWithPrefix("listen=");
    if (connectivityMode == ConnectivityMode.ALL) {
      agentOptions.addOption("listen=all");
    } else if (connectivityMode == ConnectivityMode.CUSTOM) {
      agentOptions.addOption("listen=" + host);
    } 
    // For example, "10021" adds "port=10021", while an empty field or "10001-10010" adds nothing.
    agentOptions.removeOptionsWithPrefix("port=");
    // the default port range is left out of the options
    if (!portRange.isEmpty() && 
      !portRange.equals("10001-10010"))
      agentOptions.addOption("port=" + portRange); 
    // An empty result means every option was accepted; otherwise it names the offending option.
    String invalidOption = Natives.validateStartupOptions(agentOptions.joinOptions());
    if (!invalidOption.isEmpty())
      return "Invalid option: " + invalidOption; 
    return null;
  }
  
  @NotNull
  private JComponent createNoteLabel(@NotNull String text) {
    TextBuilder textBuilder = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    textBuilder.setFont(Fonts.getDefaultMonoFont());
    textBuilder.append(text, TextStyles.SECONDARY);
    return textBuilder;
  }
}
