/*
 * Base step for a build server: an address selector backed by a string-array setting, plus user
 * name and password fields. On forward navigation these become a parsed ServerInfo and an optional
 * BasicAuth. The subclass's createSource wraps them in a UrlSource, and the connector loads that
 * server's repository list. An input check's message or the connector's message is returned as the
 * result. The next step is always the repository list page.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringArraySetting;
import com.alvero.ui.Fill;
import com.alvero.ui.FormatSelector;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.util.ServerInfo;
import com.alvero.util.StringUtils;
import com.alvero.youmonitor.repository.source.BasicAuth;
import com.alvero.youmonitor.repository.source.UrlSource;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard step for the address of a build server with the repositories plugin, and an optional
 * user; the repository list of the server follows it.
 */
abstract class ServerSettingsPage implements WizardStep<RepositoryConnector> {
  @NotNull
  private final JPanel panel;
  @NotNull
  private final FormatSelector addressField;
  @NotNull
  private final JTextField userField;
  @NotNull
  private final JPasswordField passwordField;

  ServerSettingsPage(@NotNull SettingsRegistry settings, @NotNull String serverName, @NotNull String settingKey, @NotNull String example) {
    GridBagPanelBuilder b = new GridBagPanelBuilder(1);

    GridBagPanelBuilder inner = new GridBagPanelBuilder(2);
    // The addresses are stored under the subclass's setting key, so each server kind keeps its own
    // list.
    addressField = new FormatSelector(new StringArraySetting(settings, settingKey), null);
    inner.add(SwingUtils.createLabel(serverName + " address: {d}", addressField));
    inner.addHorizontal(addressField);
    b.add(inner.createPanel()).setFill(Fill.HORIZONTAL).setInsetTop(Spacing.scale(1.0));
    SwingUtils.addLabelsForToggle(b, null, new String[]{"The address of " + serverName + " build server in a browser.", "For example: " + example});

    // Four columns hold the user label, the user field, the password label and the password field.
    // Only the password field stretches horizontally.
    GridBagPanelBuilder credentials = new GridBagPanelBuilder(4);
    userField = SwingUtils.createTextField(12);
    credentials.add(SwingUtils.createLabel("User name: {n}", userField));
    credentials.add(userField);
    passwordField = new JPasswordField(10);
    credentials.add(SwingUtils.createLabel("Password: {w}", passwordField)).setInsetLeft(Spacing.scale(1.0));
    credentials.addHorizontal(passwordField).setFill(Fill.HORIZONTAL);
    b.add(credentials.createPanel()).setFill(Fill.HORIZONTAL).setInsetTop(Spacing.scale(1.5));
    SwingUtils.addLabelsForToggle(b, null, new String[]{"Leave the user name empty to connect as a guest."});

    b.addVerticalSpacer();
    panel = b.createPanel();
  }

  /**
   * Called only from validate, after the address parsed with a non-empty host; auth is null for a
   * guest.
   */
  @NotNull
  protected abstract UrlSource createSource(@NotNull ServerInfo address, @Nullable BasicAuth auth);

  @NotNull
  @Override
  public JComponent getComponent() {
    return panel;
  }

  /**
   * Connects to the server and lists its repositories; a message when that fails.
   */
  @Nullable
  @Override
  public String validate(@NotNull RepositoryConnector connection, @NotNull WizardPage.Direction direction) {
    // Going back skips every check and the network call.
    if (direction == WizardPage.Direction.BACKWARD) {
      return null;
    }
    String address = addressField.getValue().trim();
    String url = StringUtils.startsWith(address, "http://") || StringUtils.startsWith(address, "https://") ? address : "http://" + address;
    // Null means the URL could not be parsed; a parsed address with an empty host is rejected just
    // after.
    ServerInfo hostName = ServerInfo.parse(url);
    if (hostName == null) {
      return "Invalid address";
    }
    if (hostName.getHost().isEmpty()) {
      return "Enter host name or IP address";
    }
    String userName = userField.getText().trim();
    BasicAuth auth = null;
    // An empty user name means a guest connection: no password is read and auth stays null. With a
    // user name, an empty password is rejected before any connection is made.
    if (!userName.isEmpty()) {
      byte[] password = SwingUtils.getPasswordBytes(passwordField);
      if (password.length == 0) {
        return "Enter password";
      }
      auth = new BasicAuth(userName, password);
    }
    // The connector's message, or null when the list loaded, becomes this page's result.
    return connection.loadRepositories(createSource(hostName, auth));
  }

  @Override
  public boolean isNextStep(@NotNull RepositoryConnector settings, @NotNull WizardStep<RepositoryConnector> step) {
    // Only RepositoryListPage follows this step.
    return step instanceof RepositoryListPage;
  }
}
