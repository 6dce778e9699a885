/*
 * Collects a TeamCity server address and an authentication mode, checks them when the user moves
 * forward, and passes a ServerSource built from them to the connector so it can fetch the server's
 * repositories. The radio group picks guest or basic authentication; its listener enables the user
 * and password fields only for basic. handleRequest re-runs that enabling on each visit, validate
 * turns the input into a source or an error message, and isNextStep accepts only the repository
 * list page.
 */
package com.alvero.youmonitor.repository2;

import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringArraySetting;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.FormatSelector;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.ak.connectivity.RadioGroupPanel;
import com.alvero.util.StringUtils;
import com.alvero.util.ServerInfo;
import com.alvero.youmonitor.repository.source.BasicAuth;
import com.alvero.youmonitor.repository.source.ServerSource;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TeamCitySettingsPage implements WizardStep {

  @NotNull
  private final JPanel panel;

  /**
   * GUEST sends no credentials; BASIC requires a user name and a non-empty password.
   */
  private enum AuthType {

    BASIC,
    GUEST,

  }

  @NotNull
  private final FormatSelector addressField;
  
  
  @NotNull
  private final RadioGroupPanel<AuthType> authChooser;
  
  @NotNull
  private final JPasswordField passwordField;
  
  @NotNull
  private final JTextField userField;

  public TeamCitySettingsPage(@NotNull SettingsRegistry settings) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    GridBagPanelBuilder b = new GridBagPanelBuilder(1);

    {

      GridBagPanelBuilder inner = new GridBagPanelBuilder(2);

      {

        // Entries are backed by a StringArraySetting under the key "teamcity-add-remote" in the
        // given registry.
        addressField = new FormatSelector(new StringArraySetting(settings, "teamcity-add-remote"), null);

        inner.add(SwingUtils.createLabel("TeamCity address: {d}", addressField));
        inner.addHorizontal(addressField);

      }

      b.add(inner.createPanel()).setFill(Fill.HORIZONTAL).setInsetTop(Spacing.scale(1.0));

      String[] text =
          {
              "The address of TeamCity build server in a browser.",
              "For example: \"https://teamcity-server\" or \"build.server:8111/teamcity\""
          };

      // The two lines of help text go below the address row.
      SwingUtils.addLabelsForToggle(b, null, text);

    }

    {

      authChooser = new RadioGroupPanel<AuthType>("Authentication settings");
      
      authChooser.addOption("Guest user{G}", AuthType.GUEST);
      authChooser.addOption("Basic authentication{B}", AuthType.BASIC);
      
      // Guest is the first choice, so the credential fields become disabled once
      // updateCredentialsEnabled runs.
      authChooser.select(AuthType.GUEST);
      
      b.addHorizontal(authChooser).setInsetTop(Spacing.scale(1.5));
      
    }
    
    {
      
       GridBagPanelBuilder inner = new GridBagPanelBuilder(4);
       
       {
         
         userField = SwingUtils.createTextField(12);

         inner.add(SwingUtils.createLabel("User name: {n}", userField));
         inner.add(userField);

       }

       {
         
         passwordField = new JPasswordField(10);

         inner.add(SwingUtils.createLabel("Password: {w}", passwordField)).setInsetLeft(Spacing.scale(1.0));
         inner.addHorizontal(passwordField).setFill(Fill.HORIZONTAL);

       }

      // Indented by the width of a radio button, so the credential fields line up under the option
      // text.
      b.add(inner.createPanel()).setFill(Fill.HORIZONTAL).setInsetTop(Spacing.scale(1.0)).setInsetLeft(SwingUtils.getRadioButtonWidth(new JRadioButton()));
      
    }    
   
    // Enables or disables the credential fields each time the radio choice changes.
    authChooser.addActionListener(e -> updateCredentialsEnabled());
    
    b.addVerticalSpacer();

    panel = b.createPanel();  
    
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return panel;
  }
  
  /**
   * @see TeamCitySettingsPage#prepare(RepositoryConnector)
   */
  @Override
  public boolean handleRequest(@NotNull Object settings) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    return prepare((RepositoryConnector) settings);
    
  }
  
  public boolean prepare(@NotNull RepositoryConnector settings) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    // Sets the enabled state on entry; until then the fields keep Swing's default enabled state
    // even though guest is selected.
    updateCredentialsEnabled();
    
    return false;
    
  }
  
  /**
   * @see TeamCitySettingsPage#validate(RepositoryConnector, WizardPage.Direction)
   */
  @Override
  @Nullable
  public String validate(@NotNull Object settings, @NotNull WizardPage.Direction direction) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (direction == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    return validate((RepositoryConnector) settings, direction);
  
  }
  
  /**
   * 
   * Checks that the address and, for basic authentication, the user credentials are specified.
   */
  @Nullable
  public String validate(@NotNull RepositoryConnector connection, @NotNull WizardPage.Direction direction) {
    
    if (connection == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    
    if (direction == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    // Going back skips every check and contacts no server.
    if (direction == WizardPage.Direction.BACKWARD) {
      return null;      
    }
    
    String address = addressField.getValue().trim();

    String url;
    
    if (!StringUtils.startsWith(address, "http://") && !StringUtils.startsWith(address, "https://")) {
      url = "http://" + address;
    }else {
      url = address;
    }
    
    ServerInfo hostName = ServerInfo.parse(url);
    
    if (hostName == null) {
      return "Invalid address";
    }
    
    // An address can parse and still have an empty host; that case gets its own message.
    if (hostName.getHost().isEmpty()) {
      return "Enter host name or IP address";
    }
    
    BasicAuth auth;
    
    if (authChooser.getSelected() == AuthType.BASIC) {
        
      String userName = userField.getText().trim();
      // The password is read as bytes. The user name is checked first, so with both fields empty
      // the message asks for the user name.
      byte[] password = SwingUtils.getPasswordBytes(passwordField);
  
      if (userName.isEmpty()) {
        return "Enter user name";
      }
      
      if (password.length == 0) {
        return "Enter password";
      }
      
      auth = new BasicAuth(userName, password);
      
    }else {
     
      // Guest mode gives the source no credentials.
      auth = null;
      
    }
    
    ServerSource source = new ServerSource(hostName, auth);
   
    // Whatever loadRepositories returns becomes this page's message; null lets the wizard move on.
    return connection.loadRepositories(source);
    
  }
  
  /**
   * The password field copies the user field's state, so the two are enabled or disabled together.
   */
  private void updateCredentialsEnabled() {
    
    userField.setEnabled(authChooser.getSelected() == AuthType.BASIC);
    passwordField.setEnabled(userField.isEnabled());
    
  }
  
  /**
   * @see TeamCitySettingsPage#isNextStep(RepositoryConnector, WizardStep)
   */
  @Override
  public boolean isNextStep(@NotNull Object settings, @NotNull WizardStep previousPage) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (previousPage == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    
    return isNextStep((RepositoryConnector) settings, previousPage); 
    
  }
  
  /**
   * Accepts the given step only when it is a RepositoryListPage.
   */
  public boolean isNextStep(@NotNull RepositoryConnector settings, @NotNull WizardStep<RepositoryConnector> previousPage) {

    if (settings == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (previousPage == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }

    return previousPage instanceof RepositoryListPage;
    
  }

}
