/*
 * A dialog for editing proxy settings. A type combo box picks the card to show: nothing for no
 * proxy, a notice for auto-detect, a PAC URL field, or host, port and HTTP/SOCKS choice for a
 * manual proxy. A second card row shows the authentication panel for every type but no proxy. On
 * OK the fields are checked and turned into a new immutable ProxySettings derived from the loaded
 * one, which the manager applies; a failed check shows a message instead.
 */
package com.alvero.proxy;

import com.alvero.remote.Credentials;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.PageDialog;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.ComboBox;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.util.HostValidator;
import com.alvero.util.MessageDialogs;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.proxy.ProxyType.DETECT_PROXY;
import static com.alvero.proxy.ProxyType.MANUAL_PROXY;
import static com.alvero.proxy.ProxyType.NO_PROXY;
import static com.alvero.proxy.ProxyType.PAC_PROXY;
import static com.alvero.ui.Anchor.NORTHWEST;
import static com.alvero.ui.Fill.HORIZONTAL;

public class ProxyConfigPanel extends PageDialog {

    @NotNull
    private final ProxySettingsManager manager;
    @NotNull
    private final ProxySettings settings;

    @NotNull
    private final ComboBox<ProxyType> typeSelector;
    @NotNull
    private final ManualProxyPanel manualPanel;
    @NotNull
    private final PacPanel pacPanel;
    @NotNull
    private final AuthPanel authPanel;
    @NotNull
    private final AbstractTabPane cardsByType = new AbstractTabPane();
    @NotNull
    private final AbstractTabPane authCards = new AbstractTabPane();

    public ProxyConfigPanel(@NotNull ProxySettingsManager manager) {
        this.manager = manager;
        this.settings = manager.getSettings();

        typeSelector = SwingUtils.createComboBox(
            new ProxyType[]{
                ProxyType.NO_PROXY,
                DETECT_PROXY,
                PAC_PROXY,
                MANUAL_PROXY
            }
        );

        // Each card is filled from its own section of the loaded settings, even when another type
        // is active, so switching type in the dialog shows the last saved values.
        manualPanel = new ManualProxyPanel(settings.getManual());
        cardsByType.addCard(MANUAL_PROXY, manualPanel);

        pacPanel = new PacPanel(settings.getPac());
        cardsByType.addCard(PAC_PROXY, pacPanel);

        cardsByType.addCard(NO_PROXY, new NoProxyPanel());
        cardsByType.addCard(DETECT_PROXY, new AutoDetectPanel());

        // Auth panels
        authPanel = new AuthPanel(settings);
        authCards.addCard(false, new JPanel());
        authCards.addCard(true, authPanel);

        GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
        builder.addSpanning(typeSelector);
        builder.addSpanning(cardsByType)
            .setInsetTop(Spacing.GAP_BASE.size)
            .setFill(HORIZONTAL);
        builder.addSpanning(authCards)
            .setInsetTop(Spacing.GAP_DOUBLE.size)
            .setFill(HORIZONTAL);
        builder.addVerticalSpacer();

        add(builder.createPanel(), BorderLayout.CENTER);

        SwingUtils.onSelectionChange(typeSelector, this::onTypeChanged);
        // The listener is registered before the first selection. onTypeChanged is then called
        // directly, so the cards match the loaded type whether or not setting the selection fires
        // the listener.
        typeSelector.setSelectedItem(settings.getType());
        onTypeChanged();

        setDefaultButtons();
    }

    private void onTypeChanged() {
        ProxyType currentType = typeSelector.getSelectedValue();
        cardsByType.showCard(currentType);
        // The auth card hides only for NO_PROXY; with auto-detect the user can still enter
        // credentials.
        authCards.showCard(currentType != NO_PROXY);
    }

    @Nullable
    private ProxySettings buildSettings() {
        ProxyType type = typeSelector.getSelectedValue();
        ProxySettings newSettings;
        if (type == NO_PROXY) {
            newSettings = settings.withNoProxy();
        } else if (type == DETECT_PROXY) {
            newSettings = settings.withAutoDetect();
        } else if (type == MANUAL_PROXY) {
            ProxyServer server = manualPanel.readProxyServer();
            if (server == null) return null;
            newSettings = settings.withManual(server);
        } else if (type == PAC_PROXY) {
            PacConfig pac = pacPanel.readPacConfig();
            if (pac == null) return null;
            newSettings = settings.withPac(pac);
        } else {
            throw new IllegalStateException("Unexpected type: " + type);
        }
        // Credentials are read and stored even when the checkbox is off, so they survive turning
        // authentication off and on again.
        return newSettings.withAuth(authPanel.isAuthEnabled(), authPanel.readCredentials());
    }

    @Override
    public void onOk() {
        ProxySettings newSettings = buildSettings();
        // Null means a message was already shown; returning here skips both applying the settings
        // and super.onOk.
        if (newSettings == null) return;
        // Settings are applied before super.onOk, so the new proxy selector and authenticator are
        // installed by the time the base handler runs.
        manager.applySettings(newSettings);
        super.onOk();
    }

    /**
     * Opens the dialog; Settings, the update check and the licence activation call it.
     */
    public void configureTitle() {
        // Shows the dialog under the title Configure Proxy; settings reach the manager only
        // through onOk.
        showDialog("Configure Proxy");
    }

    /**
     * Text-only card for auto-detect; it has no fields, and buildSettings reads nothing from it.
     */
    private final static class AutoDetectPanel extends JPanel {

        public AutoDetectPanel() {
            super(new GridBagLayout());
            GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
            builder.addHorizontalText("Automatically detect proxy settings. If authentication is required,");
            builder.addHorizontalText("please manually specify user name and password bellow.");
            add(builder.createPanel(), new GridConstraints(0, 0, 1, 1, 1.0, 1.0, NORTHWEST, HORIZONTAL));
        }
    }

    private final static class ManualProxyPanel extends JPanel {

        @NotNull
        private final JTextField hostField;
        @NotNull
        private final JTextField portField;
        @NotNull
        private final JRadioButton socksButton;

        public ManualProxyPanel(@NotNull ProxyServer proxyServer) {
            super(new GridBagLayout());
            GridBagPanelBuilder builder = new GridBagPanelBuilder(1);

            JRadioButton httpButton = SwingUtils.createRadioButton("HTTP(S)");
            // Exactly one button starts selected and the ButtonGroup keeps it so; only socksButton
            // is kept as a field, since HTTP is implied when SOCKS is off.
            httpButton.setSelected(!proxyServer.isSocks());
            socksButton = SwingUtils.createRadioButton("SOCKS");
            socksButton.setSelected(proxyServer.isSocks());
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(httpButton);
            buttonGroup.add(socksButton);
            GridBagPanelBuilder p1 = new GridBagPanelBuilder(Integer.MAX_VALUE);
            p1.add(httpButton).setInsetRight(Spacing.GAP_DOUBLE.size);
            p1.add(socksButton);
            p1.addLabel();
            builder.addHorizontalSpanning(p1.createPanel());

            GridBagPanelBuilder p2 = new GridBagPanelBuilder(Integer.MAX_VALUE);
            p2.addText("Proxy host:").setInsetRight(Spacing.GAP_BASE.size);
            hostField = new JTextField();
            hostField.setColumns(10);
            p2.addHorizontal(hostField).setInsetRight(Spacing.GAP_DOUBLE.size);
            p2.addText("Port:").setInsetRight(Spacing.GAP_BASE.size);
            portField = new JTextField();
            portField.setColumns(5);
            p2.add(portField);
            builder.addHorizontalSpanning(p2.createPanel())
                .setInsetTop(Spacing.GAP_BASE.size);

            hostField.setText(proxyServer.getHost());
            int portNumber = proxyServer.getPort();
            // Port 0 is shown as an empty field, which readProxyServer then rejects with "Port
            // must be specified".
            portField.setText(portNumber == 0 ? "" : Integer.toString(portNumber));

            add(builder.createPanel(), new GridConstraints(0, 0, 1, 1, 1.0, 1.0, NORTHWEST, HORIZONTAL));
        }

        @Nullable
        public ProxyServer readProxyServer() {
            String host = hostField.getText().trim();
            String portStr = portField.getText().trim();
            // Parsed before the checks but only looked at after the emptiness check, so an empty
            // field gets the more specific message.
            Integer port = StringUtils.parseInteger(portStr);

            if (host.isEmpty()) {
                MessageDialogs.showError("Host must be specified");
                return null;
            }
            if (!HostValidator.isValidHost(host)) {
                MessageDialogs.showError("Specified host is invalid. A host name or IP address is expected.");
                return null;
            }
            if (portStr.isEmpty()) {
                MessageDialogs.showError("Port must be specified");
                return null;
            }
            if (port == null || port < 1 || port >= 65536) {
                MessageDialogs.showError("Invalid port");
                return null;
            }
            // HTTP is chosen whenever SOCKS is not selected.
            return new ProxyServer(host, port, socksButton.isSelected());
        }
    }

    private final static class PacPanel extends JPanel {

        @NotNull
        private final JTextField urlField;

        public PacPanel(@NotNull PacConfig pacConfig) {
            super(new GridBagLayout());
            GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
            GridBagPanelBuilder p = new GridBagPanelBuilder(Integer.MAX_VALUE);
            p.addText("URL:").setInsetRight(Spacing.GAP_BASE.size);
            urlField = new JTextField(20);
            urlField.setText(pacConfig.getUrl());
            p.addHorizontal(urlField);
            builder.addHorizontalSpanning(p.createPanel());
            add(builder.createPanel(), new GridConstraints(0, 0, 1, 1, 1.0, 1.0, NORTHWEST, HORIZONTAL));
        }

        @Nullable
        public PacConfig readPacConfig() {
            // Only emptiness is checked; any other text is stored as the PAC URL as typed, after
            // trimming.
            String s = urlField.getText().trim();
            if (s.isEmpty()) {
                MessageDialogs.showError("Proxy auto configuration URL must be specified");
                return null;
            }
            return new PacConfig(s);
        }
    }

    /**
     * Empty card shown for no proxy.
     */
    private final static class NoProxyPanel extends JPanel {

        public NoProxyPanel() {
            super(new GridBagLayout());
        }
    }

    private final static class AuthPanel extends JPanel {

        @NotNull
        private final JCheckBox authCheckBox;
        @NotNull
        private final JTextField userField;
        @NotNull
        private final JPasswordField passwordField;

        public AuthPanel(ProxySettings settings) {
            super(new GridBagLayout());
            // Loaded from the whole settings, not from one section, because credentials apply to
            // every proxy type.
            Credentials credentials = settings.getPasswordParams();
            GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
            authCheckBox = SwingUtils.createCheckBox("Proxy requires authentication");
            builder.add(authCheckBox);
            authCheckBox.setSelected(settings.isUseAuth());
            // Toggling the checkbox enables or disables the user and password fields; the call at
            // the end of the constructor sets their starting state.
            SwingUtils.onToggle(authCheckBox, this::updateEnabledState);

            GridBagPanelBuilder p2 = new GridBagPanelBuilder(Integer.MAX_VALUE);
            p2.addText("User:").setInsetRight(Spacing.GAP_BASE.size);
            userField = new JTextField(10);
            userField.setText(credentials.getUser());
            p2.addHorizontal(userField).setInsetRight(Spacing.GAP_DOUBLE.size);
            p2.addText("Password:").setInsetRight(Spacing.GAP_BASE.size);
            passwordField = new JPasswordField(10);
            byte[] password = credentials.getPassword();
            passwordField.setText(StringUtils.bytesToString(password));
            // Zeroes the password bytes once they are in the field.
            Arrays.fill(password, (byte) 0);
            p2.addHorizontal(passwordField);
            builder.addHorizontalSpanning(p2.createPanel()).setInsetTop(Spacing.GAP_BASE.size);

            add(builder.createPanel(), new GridConstraints(0, 0, 1, 1, 1.0, 1.0, NORTHWEST, HORIZONTAL));

            updateEnabledState();
        }

        private void updateEnabledState() {
            userField.setEnabled(isAuthEnabled());
            passwordField.setEnabled(isAuthEnabled());
        }

        public boolean isAuthEnabled() {
            return authCheckBox.isSelected();
        }

        @NotNull
        public Credentials readCredentials() {
            // The user name is trimmed; the password is taken as typed.
            String user = userField.getText().trim();
            byte[] password = SwingUtils.getPasswordBytes(passwordField);
            return new Credentials(user, password);
        }
    }
}
