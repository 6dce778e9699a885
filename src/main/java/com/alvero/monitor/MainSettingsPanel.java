/*
 * Builds the "Main" settings page for a remote connection profile: its name, its host, and a
 * choice between scanning agent ports and discovering processes over SSH. The constructor lays out
 * nested grid panels and wires both radio buttons so that toggling either one recomputes which
 * fields are enabled. loadFrom copies a ConnectionSettings into the fields and keeps its SSH auth
 * params. validate reads the fields back, returns the first ValidationError it finds, and writes
 * into the profile only after every check passes. The credentials field is shared by loadFrom,
 * validate and the authentication dialog, and the dialog may replace it.
 */
package com.alvero.monitor;

import com.alvero.remote.AuthParams;
import com.alvero.remote.Credentials;
import com.alvero.util.HostPort;
import com.alvero.remote.AgentAddress;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.remote.error.SshProfile;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.ActionButton;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.component.SessionComponent;
import com.alvero.util.HostValidator;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainSettingsPanel implements SettingsPage {
  @NotNull
  final JTextField nameField;
  @NotNull
  final JTextField hostField;
  @NotNull
  private final JTextField sshPortField;
  @NotNull
  private final JTextField sshUserField;
  @NotNull
  final JRadioButton advancedRadio;
  @NotNull
  private final JRadioButton simpleRadio;
  @NotNull
  private final JTextField profilerPortsField;
  @NotNull
  private final ActionButton authButton;
  @NotNull
  private final JComponent panel;
  @NotNull
  private final SessionComponent session;
  /**
   * Scaled one-unit gap, used as the bottom inset under the host row and the SSH port row.
   */
  private static final int spacing = Spacing.scale(1.0);

  /**
   * Auth params edited through the dialog. After loadFrom this is the object taken from the
   * profile's SSH target, and validate calls setUser on it before storing it back.
   */
  @NotNull
  private AuthParams credentials;

  public MainSettingsPanel(@NotNull SessionComponent session) {
    this.session = session;
    // Starts with an empty user and secret so the field is non-null before loadFrom runs.
    credentials = new Credentials("", new byte[0]);
    GridBagPanelBuilder builderMain = new GridBagPanelBuilder(1);

    GridBagPanelBuilder builderCommon = new GridBagPanelBuilder(2);
    builderCommon.addText("Connection name: ");
    nameField = SwingUtils.createTextField(20);
    builderCommon.addHorizontal(nameField);

    builderCommon.addText("Host or IP address: ").setInsetBottom(spacing);
    hostField = SwingUtils.createTextField(20);
    builderCommon.addHorizontal(hostField).setInsetBottom(spacing);
    builderCommon.add(createNote("Address of the machine where Java processes run.")).setInsetBottom(Spacing.scale(0.5)).setGridWidth(2);

    builderMain.add(builderCommon.createPanel()).setFill(Fill.HORIZONTAL);
    builderMain.add(SwingUtils.createPlainLabel("Application discovery method")).insets.top = Spacing.scale(2.0);

    GridBagPanelBuilder builder = new GridBagPanelBuilder(1);

    simpleRadio = SwingUtils.createRadioButton("Simple");
    builder.addHorizontal(simpleRadio);
    SwingUtils.addLabelsForToggle(builder, simpleRadio, new String[]{"Scan ports of the remote host to detect profiler agents."});
    builderMain.add(builder.createPanel()).setInsetBottom(spacing);

    GridBagPanelBuilder builderSimpleContent = new GridBagPanelBuilder(2);
    builderSimpleContent.addText("Profiler agent port(s): ");
    profilerPortsField = SwingUtils.createTextField(20);
    builderSimpleContent.addHorizontal(profilerPortsField);
    builderSimpleContent.add(createNote("For example: 10001-10010,10020,10021")).setInsetBottom(Spacing.scale(0.5)).setGridWidth(2);

    // Indents the port row by the radio button's width so it lines up under the button's label
    // text; the SSH panel below is indented the same way.
    builderMain.add(builderSimpleContent.createPanel()).setInsetBottom(Spacing.scale(1.5)).setInsetLeft(SwingUtils.getRadioButtonWidth(simpleRadio));

    builder = new GridBagPanelBuilder(1);

    advancedRadio = SwingUtils.createRadioButton("Advanced");
    builder.addHorizontal(advancedRadio);
    SwingUtils.addLabelsForToggle(builder, advancedRadio, new String[]{"Use SSH to discover and attach to running Java processes."});
    builderMain.add(builder.createPanel()).setInsetBottom(Spacing.scale(2.0));

    GridBagPanelBuilder sshPanel = new GridBagPanelBuilder(3);
    sshPanel.addText("SSH user: ");
    sshUserField = SwingUtils.createTextField(10);
    sshPanel.addHorizontal(sshUserField);

    authButton = new ActionButton("Authentication settings...", null, "Modify authentication settings", evt -> openAuthSettings());
    sshPanel.add(new PanelBuilder().addComponent(authButton)).setInsetLeft(Spacing.scale(1.0));

    sshPanel.addText("SSH port: ").setInsetBottom(spacing);
    sshPortField = SwingUtils.createTextField(10);
    sshPanel.addHorizontal(sshPortField).setInsetBottom(spacing);

    builderMain.add(sshPanel.createPanel()).setInsetBottom(Spacing.scale(1.5)).setInsetLeft(SwingUtils.getRadioButtonWidth(advancedRadio));

    // The group makes the two choices exclusive. Until loadFrom selects one, neither is selected
    // and every field stays enabled.
    final ButtonGroup bg = new ButtonGroup();
    bg.add(advancedRadio);
    bg.add(simpleRadio);
    advancedRadio.addActionListener(e -> updateEnabledState());
    simpleRadio.addActionListener(e -> updateEnabledState());

    builderMain.addVerticalSpacer();

    this.panel = builderMain.createPanel();
  }

  /**
   * Advanced mode enables the SSH user, SSH port and auth button and disables the port list;
   * Simple mode does the reverse.
   */
  private void updateEnabledState() {
    boolean advanced = advancedRadio.isSelected();
    sshUserField.setEnabled(advanced);
    sshPortField.setEnabled(advanced);
    authButton.setEnabled(advanced);
    profilerPortsField.setEnabled(!advanced);
  }

  @Override
  @NotNull
  public String getTitle() {
    return "Main";
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return panel;
  }

  @Override
  public void loadFrom(@NotNull ConnectionSettings profile) {
    nameField.setText(profile.getName());
    hostField.setText(profile.getAddress().getHost());
    sshPortField.setText(Integer.toString(profile.getSshProfile().getTarget().getHostPort().getPort()));

    sshUserField.setText(profile.getSshProfile().getTarget().getAuthParams().getUser());
    // Both buttons are set explicitly. setSelected fires no action event, so the call at the end
    // of this method is what updates the enabled state.
    advancedRadio.setSelected(profile.isAdvanced());
    simpleRadio.setSelected(!profile.isAdvanced());

    credentials = profile.getSshProfile().getTarget().getAuthParams();
    // Shows the stored port string as it is, without parsing it.
    profilerPortsField.setText(profile.getAddress().ports);
    updateEnabledState();
  }

  @Override
  @Nullable
  public ValidationError validate(@NotNull ConnectionSettings profile) {
    String name = nameField.getText();
    String host = hostField.getText();
    boolean isAdvancedMode = advancedRadio.isSelected();
    String ports = profilerPortsField.getText();
    String sshPortTxt = sshPortField.getText().trim();
    String sshUser = sshUserField.getText();

    // Checks run in order, and the first failure returns with the field to focus. The SSH user is
    // required only in advanced mode.
    if (host.isEmpty()) {
      return new ValidationError("Enter host name or IP address", hostField);
    } else if (!HostValidator.isValidHost(host)) {
      return new ValidationError("Not a valid host name or IP address", hostField);
    } else if (sshUser.isEmpty() && isAdvancedMode) {
      return new ValidationError("Enter SSH user", sshUserField);
    }

    // A null result is treated as an unparseable list. A parsed list with more than 100 entries is
    // rejected in both modes. An unparseable list is an error in simple mode but falls back to the
    // default range in advanced mode.
    int[] parsedPorts = AgentAddress.parsePorts(ports);
    String targetPorts;
    if (parsedPorts != null) {
      if (parsedPorts.length > 100) {
        return new ValidationError("Port range is too wide. Please narrow it down to at most 100 ports.", profilerPortsField);
      }

      targetPorts = ports;
    } else if (isAdvancedMode) {
      // fall back to the default agent port range when SSH discovery is used
      targetPorts = "10001-10010";
    } else {
      return new ValidationError("Invalid profiler port(s)", profilerPortsField);
    }

    // The text was trimmed, so " 2222 " parses to 2222. An unparseable port is an error only in
    // advanced mode. Simple mode substitutes 22, so a blank field saves port 22.
    int sshPort;
    try {
      sshPort = Integer.parseInt(sshPortTxt);
    } catch (NumberFormatException exc) {
      if (isAdvancedMode) {
        return new ValidationError("Invalid SSH port", sshPortField);
      } else {
        sshPort = 22;
      }
    }

    // Every check has passed, so the profile is changed from here on. The agent address is
    // replaced with a new object, while the SSH target is updated in place.
    AgentAddress endpoint = new AgentAddress(host, targetPorts);
    credentials.setUser(sshUser);

    final SshProfile settings = profile.getSshProfile();
    settings.getTarget().setHostPort(new HostPort(host, sshPort));
    settings.getTarget().setAuthParams(credentials);

    profile.setName(name);
    profile.setAdvanced(isAdvancedMode);
    profile.setAddress(endpoint);
    return null;
  }

  /**
   * Opens the dialog on the current credentials and replaces them only if the user confirms.
   * try-with-resources closes the dialog on every path.
   */
  void openAuthSettings() {
    try (AuthMethodDialog dialog = new AuthMethodDialog(credentials, session)) {
      if (dialog.showDialog("Authentication Settings").isConfirmed()) {
        credentials = dialog.getCredentials();
        updateEnabledState();
      }
    }
  }
}
