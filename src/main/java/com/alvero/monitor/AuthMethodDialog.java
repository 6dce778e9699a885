/*
 * Lets the user choose between password and private-key authentication for one tunnel host, and
 * edit the fields of that choice. The constructor builds one AuthMethod per kind, puts each
 * method's panel into a card pane keyed by its name, and lets the combo box switch between the
 * cards. loadCredentials passes the given params to every method and selects the method that
 * matches their runtime type. On OK, the selected method builds new AuthParams that replace the
 * stored ones. getCredentials returns whichever value is current, and close empties the secret
 * field of both methods.
 */
package com.alvero.monitor;

import com.alvero.AppConfig;
import com.alvero.remote.AuthParams;
import com.alvero.remote.Credentials;
import com.alvero.aa.sftp.SshCredentials;
import com.alvero.settings.StringArraySetting;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PageDialog;
import com.alvero.ui.SearchBarPanel;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.DirectoryChooser;
import com.alvero.component.SessionComponent;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;

import java.awt.Dimension;
import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog for editing authentication credentials used for SSH tunnel.
 */
public class AuthMethodDialog extends PageDialog implements Closeable {
    @NotNull
    private final JComboBox<AuthMethod> authMethodCombo;
    @NotNull
    private final AuthMethod[] authMethods;
    @NotNull
    private final AbstractTabPane cardPanel;
    @NotNull
    private AuthParams credentials;

    public AuthMethodDialog(@NotNull AuthParams credentials, @NotNull SessionComponent session) {
        // Order here is the order of the combo items and of the cards.
        this.authMethods = new AuthMethod[]{
                new PasswordAuth(),
                new PrivateKeyAuth(session)
        };
        // getCredentials returns this value unchanged if onOk never runs.
        this.credentials = credentials.copyParams();

        authMethodCombo = SwingUtils.createComboBox(authMethods);
        // Fixes the width at 150 while keeping the combo's own preferred height.
        authMethodCombo.setPreferredSize(new Dimension(150, authMethodCombo.getPreferredSize().height));
        // Each selection change shows the card registered under the selected method's getName.
        SwingUtils.onSelectionChange(authMethodCombo, this::updateCardSelection);
        // The combo gets focus unless loadCredentials later moves focus to a field of the matching
        // method.
        setInitialFocus(authMethodCombo);

        GridBagPanelBuilder builder = new GridBagPanelBuilder(1);

        GridBagPanelBuilder methodRow = new GridBagPanelBuilder(2);
        methodRow.addText("Authentication method: ");
        methodRow.addHorizontal(authMethodCombo);
        builder.add(methodRow.createPanel());

        cardPanel = new AbstractTabPane();
        for (AuthMethod method : authMethods) {
            // Card keys are the method names, which updateCardSelection later uses to switch
            // cards.
            cardPanel.addCard(method.getName(), method.getComponent());
        }
        builder.addHorizontal(cardPanel).setFill(Fill.BOTH).insets.top = Spacing.scale(1.0);

        add(builder.createPanel());
        // Must run after cardPanel is filled, because it ends by calling updateCardSelection.
        loadCredentials(this.credentials);
    }

    /**
     * Every method loads the same params, so each one takes the user name. Only a method whose
     * kind matches the runtime type gets focus and becomes the selection. Example: SshCredentials
     * leave PasswordAuth with an empty password field and select Private Key. If neither type
     * matches, the combo keeps its current selection.
     */
    private void loadCredentials(@NotNull AuthParams creds) {
        for (AuthMethod method : authMethods) {
            method.load(creds);
            if (creds instanceof Credentials && method instanceof PasswordAuth) {
                setInitialFocus(((PasswordAuth) method).passwordField);
                authMethodCombo.setSelectedItem(method);
            } else if (creds instanceof SshCredentials && method instanceof PrivateKeyAuth) {
                setInitialFocus(((PrivateKeyAuth) method).keyPathField.formatSelector);
                authMethodCombo.setSelectedItem(method);
            }
        }
        updateCardSelection();
    }

    /**
     * An empty combo is treated as an internal error through Assertions.fail.
     */
    private @NotNull AuthMethod getSelectedMethod() {
        AuthMethod selected = (AuthMethod) authMethodCombo.getSelectedItem();
        if (selected == null) {
            Assertions.fail();
        }
        return selected;
    }

    private void updateCardSelection() {
        cardPanel.showCard(getSelectedMethod().getName());
    }

    /**
     * Empties both secret fields whether the dialog ended with OK or cancel, and closes the dialog.
     */
    @Override
    public void close() {
        for (AuthMethod method : authMethods) {
            method.clear();
        }
        // Runs after both secret fields are emptied and before the base close.
        MathUtil.forceGc();
        super.close();
    }

    public @NotNull AuthParams getCredentials() {
        return credentials;
    }

    @Override
    public void onOk() {
        // createCredentials can throw, as PrivateKeyAuth does on an empty key path. In that case
        // credentials keeps its old value and super.onOk is not reached.
        credentials = buildCredentials();
        super.onOk();
    }

    private @NotNull AuthParams buildCredentials() {
        return getSelectedMethod().createCredentials();
    }

    /**
     * Interface for all authentication method implementations.
     */
    private interface AuthMethod {
        @NotNull String getName();
        void load(@NotNull AuthParams credentials);
        void clear();
        @NotNull JComponent getComponent();
        @NotNull AuthParams createCredentials();
    }

    /**
     * Password authentication method.
     */
    private static class PasswordAuth implements AuthMethod {
        @NotNull
        private final JPasswordField passwordField;
        @NotNull
        private final JPanel panel;
        /**
         * Stays empty until load runs; without it, createCredentials builds Credentials with an
         * empty user.
         */
        @NotNull
        private String userName = "";

        public PasswordAuth() {
            passwordField = new JPasswordField(20);
            GridBagPanelBuilder builder = new GridBagPanelBuilder(2);
            builder.addText("Password: ");
            builder.addHorizontal(passwordField);
            builder.addVerticalSpacer();
            panel = builder.createPanel();
        }

        @Override
        public @NotNull String getName() {
            return "Password";
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        public void load(@NotNull AuthParams credentials) {
            // The user is taken from any params type, so choosing Password for key-based params
            // keeps the same user.
            userName = credentials.getUser();
            if (!(credentials instanceof Credentials)) {
                return;
            }
            byte[] password = ((Credentials) credentials).getPassword();
            passwordField.setText(StringUtils.fromBytes(password));
            // Zeroes the array returned by getPassword once its text is in the field.
            Arrays.fill(password, (byte) 0);
        }

        @Override
        public void clear() {
            passwordField.setText("");
        }

        @Override
        public @NotNull JComponent getComponent() {
            return panel;
        }

        public @NotNull Credentials buildPasswordCredentials() {
            // The password is read from the field as bytes, together with the user kept from load.
            return new Credentials(userName, SwingUtils.getPasswordBytes(passwordField));
        }

        @Override
        public @NotNull AuthParams createCredentials() {
            return buildPasswordCredentials();
        }
    }

    /**
     * SSH private key authentication method.
     */
    private static class PrivateKeyAuth implements AuthMethod {
        @NotNull
        private final SearchBarPanel keyPathField;
        @NotNull
        private final JPasswordField passphraseField;
        @NotNull
        private final JPanel panel;
        @NotNull
        private String userName;

        public PrivateKeyAuth(@NotNull SessionComponent session) {
            userName = "";
            // The setting is stored under this key and is given the existing candidate paths that
            // were found when the card was built.
            StringArraySetting keyPathSetting = new StringArraySetting(
                    session.getSettingsRegistry(),
                    "control-panel.remote-applications.ssh-key-path",
                    getKeyPathCandidates()
            );
            keyPathField = new SearchBarPanel(keyPathSetting, "");
            keyPathField.formatSelector.setColumns(10);

            // The chooser shows hidden files and accepts any existing file; only a confirmed
            // choice replaces the editor text with the chosen path.
            keyPathField.searchButton.addActionListener(e -> {
                DirectoryChooser chooser = new DirectoryChooser(
                        DirectoryChooser.InstallDirKind.SSH_KEY_DIR,
                        session.getIcons(),
                        session.getSettingsRegistry(),
                        session.getSettingsController()
                );
                chooser.getFileChooser().setFileHidingEnabled(false);
                chooser.setTitle("Choose Private Key File");
                chooser.setFileFilters(new FileFilter[]{
                        new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                // Accepts any file that exists, without checking its content.
                                return file.exists();
                            }
                            @Override
                            public String getDescription() {
                                return "Private key file";
                            }
                        }
                });
                if (chooser.showDialog("Choose")) {
                    String selectedPath = FileUtils.getPath(chooser.getSelectedFile());
                    keyPathField.formatSelector.setEditorText(selectedPath);
                }
            });

            GridBagPanelBuilder builder = new GridBagPanelBuilder(2);
            builder.add(SwingUtils.createLabel("Private key: ", keyPathField.formatSelector));
            builder.addHorizontal(keyPathField);
            builder.addSmallGap();
            passphraseField = new JPasswordField(20);
            builder.addText("Passphrase: ");
            builder.addHorizontal(passphraseField);
            panel = builder.createPanel();
        }

        @Override
        public @NotNull String getName() {
            return "Private Key";
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        public void load(@NotNull AuthParams credentials) {
            userName = credentials.getUser();
            if (!(credentials instanceof SshCredentials)) {
                return;
            }
            SshCredentials keyCreds = (SshCredentials) credentials;
            // The key path goes into the editor and the passphrase into its field, after which the
            // returned passphrase array is zeroed.
            keyPathField.formatSelector.setEditorText(keyCreds.key);
            byte[] passphrase = keyCreds.getPassPhrase();
            passphraseField.setText(StringUtils.fromBytes(passphrase));
            Arrays.fill(passphrase, (byte) 0);
        }

        @Override
        public void clear() {
            passphraseField.setText("");
        }

        @Override
        public @NotNull JComponent getComponent() {
            return panel;
        }

        public @NotNull SshCredentials buildPrivateKeyCredentials() {
            String keyPath = keyPathField.formatSelector.getValue();
            // An empty path throws here, so onOk does not reach super.onOk.
            if (keyPath.isEmpty()) {
                throw new ProfilerException("Private key path can not be empty");
            }
            return new SshCredentials(userName, keyPath, SwingUtils.getPasswordBytes(passphraseField));
        }

        private @NotNull String[] getKeyPathCandidates() {
            ArrayList<String> candidates = new ArrayList<>();
            // Paths are tried in this order, so an existing .ssh/id_rsa comes first. Example: if
            // only id_dsa exists at the home directory root, the array holds just its absolute
            // path.
            for (String relativePath : new String[]{".ssh/id_rsa", ".ssh/id_dsa", "id_rsa", "id_dsa"}) {
                File file = new File(AppConfig.DEFAULT_HOME_DIR, relativePath);
                // An exception from the existence check skips that path only.
                try {
                    if (file.exists()) {
                        candidates.add(file.getAbsolutePath());
                    }
                } catch (Exception ignored) {
                }
            }
            return ArrayUtils.toStringArray(candidates);
        }

        @Override
        public @NotNull AuthParams createCredentials() {
            return buildPrivateKeyCredentials();
        }
    }
}
