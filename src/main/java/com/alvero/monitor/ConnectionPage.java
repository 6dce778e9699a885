/*
 * Builds the main connection form with fields for a display name, a remote host and a profiler
 * agent port specification, and moves values between those fields and a ConnectionSettings.
 * loadFrom fills the fields from the settings. validate reads them back and checks host and ports
 * in order, returning the first failure tied to the field at fault. Only once every check passes
 * does it write the name, a non-local flag and a new AgentAddress into the settings.
 */
package com.alvero.monitor;

import com.alvero.remote.AgentAddress;
import com.alvero.remote.error.ConnectionSettings;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.util.HostValidator;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConnectionPage implements SettingsPage {
    @NotNull
    private final JComponent panel;
    /**
     * Unlike portField, the name and host fields are package-visible, so other classes in this
     * package can read them directly.
     */
    @NotNull
    final JTextField nameField;
    @NotNull
    final JTextField hostField;
    @NotNull private final JTextField portField;
    /**
     * Scaled bottom gap used below the host row and below the port sub-panel.
     */
    private static final int GAP = Spacing.scale(2.0);

    public ConnectionPage() {
        final GridBagPanelBuilder formBuilder = new GridBagPanelBuilder(1);
        final GridBagPanelBuilder namePanelBuilder = new GridBagPanelBuilder(2);
        namePanelBuilder.addText("Connection name: ");
        nameField = SwingUtils.createTextField(20);
        namePanelBuilder.addHorizontal(nameField);
        // The note spans both grid columns so it sits beneath the label and its field.
        namePanelBuilder.add(createNote("Name by which the connection is shown in \"Monitor Applications\" list.")).setInsetBottom(Spacing.scale(0.5)).setGridWidth(2);
        namePanelBuilder.newRow();
        namePanelBuilder.addText("Host or IP address: ").setInsetBottom(GAP);
        hostField = SwingUtils.createTextField(20);
        namePanelBuilder.addHorizontal(hostField).setInsetBottom(GAP);
        namePanelBuilder.add(createNote("Address of the machine where .NET processes run.")).setInsetBottom(Spacing.scale(0.5)).setGridWidth(2);
        formBuilder.add(namePanelBuilder.createPanel()).setFill(Fill.HORIZONTAL);
        final GridBagPanelBuilder portPanelBuilder = new GridBagPanelBuilder(2);
        portPanelBuilder.addText("Profiler agent port(s): ");
        portField = SwingUtils.createTextField(20);
        portPanelBuilder.addHorizontal(portField);
        portPanelBuilder.add(createNote("Scan these ports of the remote host to detect profiler agents.")).setInsetBottom(Spacing.scale(0.5)).setGridWidth(2);
        portPanelBuilder.newRow();
        portPanelBuilder.add(createNote("For example: 10001-10010,10020,10021")).setInsetBottom(Spacing.scale(0.5)).setGridWidth(2);
        formBuilder.add(portPanelBuilder.createPanel()).setInsetBottom(GAP);
        formBuilder.addVerticalSpacer();
        panel = formBuilder.createPanel();
    }

    @Override
    @NotNull
    public String getTitle() {
        return "Main";
    }

    @Override
    @NotNull
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public void loadFrom(@NotNull final ConnectionSettings connection) {
        // The @NotNull annotation alone does not stop a null at run time, so the check fails fast
        // with IllegalArgumentException.
        if (connection == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        nameField.setText(connection.getName());
        hostField.setText(connection.getAddress().getHost());
        portField.setText(connection.getAddress().ports);
    }

    @Override
    @Nullable
    public ValidationError validate(@NotNull final ConnectionSettings connection) {
        if (connection == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        final String name = nameField.getText();
        final String rawHost = hostField.getText();
        final String rawPort = portField.getText();
        // Host text is not trimmed, so only a truly empty field gets this message, and
        // whitespace-only text falls through to HostValidator.
        if (rawHost.isEmpty()) {
            return new ValidationError("Enter host name or IP address", hostField);
        }
        if (!HostValidator.isValid(rawHost)) {
            return new ValidationError("Not a valid host name or IP address", hostField);
        }
        // A null result from parsePorts marks text it cannot parse.
        final int[] ports = AgentAddress.parsePorts(rawPort);
        if (ports == null) {
            return new ValidationError("Invalid profiler port(s)", portField);
        }
        // The limit is on the number of parsed entries: 100 is accepted and 101 is rejected.
        if (ports.length > 100) {
            return new ValidationError("Port range is too wide. Please narrow it down to at most 100 ports.", portField);
        }
        // Settings change only after all checks pass, so a failed validate leaves the connection
        // untouched; the raw port text, not the parsed array, is what gets stored.
        final AgentAddress agentPorts = new AgentAddress(rawHost, rawPort);
        connection.setName(name);
        connection.setLocal(false);
        connection.setAddress(agentPorts);
        return null;
    }
}
