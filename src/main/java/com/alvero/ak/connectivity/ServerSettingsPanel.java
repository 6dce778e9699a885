package com.alvero.ak.connectivity;

import com.alvero.AppConfig;
import com.alvero.serverconfig.GeronimoSetup;
import com.alvero.serverconfig.GlassFishSetup;
import com.alvero.serverconfig.JBossIntegration;
import com.alvero.serverconfig.JettyIntegration;
import com.alvero.serverconfig.ResinConfigFile;
import com.alvero.serverconfig.ServerIntegration;
import com.alvero.serverconfig.ServerType;
import com.alvero.serverconfig.StandaloneSetup;
import com.alvero.serverconfig.TomcatServerIntegration;
import com.alvero.serverconfig.TomcatStartupScript;
import com.alvero.serverconfig.WebLogicStartupScript;
import com.alvero.serverconfig.WebSphereConfig;
import com.alvero.serverconfig.WebSphereLibertyConfig;
import com.alvero.serverconfig.WildFlySetup;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.util.Checks;
import com.alvero.util.UnexpectedTypeException;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class ServerSettingsPanel implements WizardStep {
  /**  Container for per-server cards.  */
  @NotNull
  private final AbstractTabPane cards;
  /**  Map of server cards indexed by server.  */
  @NotNull
  private final HashMap<ServerType, ServerOptionsCard> cardsByType;


  /**  Initializes this object.  */
  ServerSettingsPanel() {
    cards = new AbstractTabPane();
    cardsByType = new HashMap<ServerType, ServerOptionsCard>();

    // One card per ServerType value, registered under myName. isComplete shows cards by that same
    // name, so the names are expected to be distinct.
    for (ServerType type : ServerType.values()) {
      JPanel panel = new JPanel(new GridBagLayout());

      ServerOptionsCard card = new ServerOptionsCard(type);
      // The card sits in row 5 with no vertical weight. The empty label in row 6 has weight 1 and
      // takes the spare height, which keeps the card at the top.
      GridConstraints cs = new GridConstraints(
          0,
          5,
          1,
          1,
          1,
          0,
          Anchor.NORTHWEST,
          Fill.BOTH,
          new Insets(0, 0, 3, 0));
      panel.add(card, cs);

      JLabel fakeLabel = new JLabel("");
      cs = new GridConstraints(
          0,
          6,
          1,
          1,
          1,
          1,
          Anchor.NORTHWEST,
          Fill.BOTH,
          new Insets(0, 0, 3, 0));
      panel.add(fakeLabel, cs);

      String id = type.myName;
      cardsByType.put(type, card);
      cards.addCard(id, panel);
    }
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    AbstractTabPane result = cards;
    if (result == null)
      throw new IllegalStateException("Method must not return null");
    return result;
  }

  /**
   * Selects the card to display by using the specified data.
   * @param data   Settings context.
   * @return       The flag which specifies whether the wizard must
   *               immediately advance to the next card.  (Only {@code
   *               true} when no options on the card need to be
   *               configured.)
   */
  public boolean isComplete(@NotNull SettingsContext data) {
    // The type is expected to be set by the tile step; Checks.fail is reached when it is missing.
    ServerType type = data.serverType;
    if (type == null)
      Checks.fail();
    // The card is shown before the result is computed, so it is displayed even when the wizard
    // moves past it at once.
    cards.showCard(type.myName);

    ServerOptionsCard card = cardsByType.get(type);
    if (card == null)
      Checks.fail();
    // True for every card without a chooser, which is all but Tomcat on Windows.
    return card.isNoChoiceNeeded();
  }

  /**
   * Checks the server-specific options.
   *
   * @param data Data context.
   * @param role Role of the step being validated.
   * @return <code>null</code> if there are no errors, or a description of the
   *     problem for the user to see if there is an error.
   */
  @Nullable
  public String validate(@NotNull SettingsContext data,
      @NotNull WizardPage.Direction role) {
    ServerType type = data.serverType;
    if (type == null)
      Checks.fail();

    // Every ServerType value got a card in the constructor, so the lookup is expected to find one.
    ServerOptionsCard card = cardsByType.get(type);
    if (card == null)
      Checks.fail();

    return card.resolveServer(data);
  }

  @Override
  @Nullable
  public String validate(
      @NotNull Object data,
      @NotNull WizardPage.Direction role) {
    SettingsContext dt = (SettingsContext) data;
    return validate(dt, role);
  }

  @Override
  public boolean handleRequest(@NotNull Object data) {
    SettingsContext dt = (SettingsContext) data;
    return isComplete(dt);
  }

  /**
   * Controls for editing of options for a particular server.
   */
  static class ServerOptionsCard extends JPanel {
    /**  Server type represented by this card.  */
    @NotNull
    private final ServerType serverType;
    /**  Startup mode chooser.  */
    @Nullable
    private final RadioGroupPanel<ServerIntegration> typeChooser;

    /**
     * Initializes this object.
     * @param serverType Server this card is for.
     */
    public ServerOptionsCard(@NotNull ServerType serverType) {
      super(new GridBagLayout());
      this.serverType = serverType;

      // Only Tomcat on Windows offers a choice between the startup script and the Windows service.
      if (serverType == ServerType.TOMCAT && AppConfig.IS_WINDOWS) {
        typeChooser = new RadioGroupPanel<ServerIntegration>(
            "How do you run Tomcat Server?");
        typeChooser.addOption(
            "Standalone server{S}",
            new TomcatStartupScript());
        typeChooser.addOption(
            "Windows service{W}",
            new TomcatServerIntegration());

        GridConstraints c = new GridConstraints(
            0,
            0,
            1,
            1,
            1,
            0,
            Anchor.WEST,
            Fill.HORIZONTAL,
                new Insets(0, 0, Spacing.scale(1.5), 0));
        add(typeChooser, c);
      }
      else
        typeChooser = null;
    }

    /**
     * Determines whether the server selected by the user can be pre-configured
     * immediately.
     * @return Either <code>true</code> or <code>false</code>.
     */
    boolean isNoChoiceNeeded() {
      return typeChooser == null;
    }

    /**
     * Attempts to determine the type of configuration applicable the user's
     * selected server and stores the appropriate instance of {@link
     * ServerIntegration} in the specified data context.
     * @param data Data context.
     * @return {@code null} if successful, or the user-visible error message.
     */
    private String resolveServer(@NotNull SettingsContext data) {
      ServerIntegration serverHandler = null;

      // With a chooser, having nothing selected is a user error and nothing is written to data.
      if (typeChooser != null) {
        serverHandler = typeChooser.getSelected();
        if (serverHandler == null)
          return "Select server";
      }

      // Without a chooser, each type maps to a fixed handler, and Tomcat gets the startup script,
      // matching the chooser's standalone option. A new handler instance is created on each call.
      if (serverHandler == null) {
        switch (serverType) {
          case GENERIC:
            serverHandler = new StandaloneSetup();
            break;
          case GERONIMO:
            serverHandler = new GeronimoSetup();
            break;
          case GLASSFISH:
            serverHandler = new GlassFishSetup();
            break;
          case JBOSS:
            serverHandler = new JBossIntegration();
            break;
          case JETTY:
            serverHandler = new JettyIntegration();
            break;
          case RESIN:
            serverHandler = new ResinConfigFile();
            break;
          case TOMCAT:
            serverHandler = new TomcatStartupScript();
            break;
          case WEBLOGIC:
            serverHandler = new WebLogicStartupScript();
            break;
          case WEBSPHERE:
            serverHandler = new WebSphereConfig();
            break;
          case WEBSPHERE_LIBERTY:
            serverHandler = new WebSphereLibertyConfig();
            break;
          case WILDFLY:
            serverHandler = new WildFlySetup();
            break;
          default:
            // Reached for a ServerType value that has no case here; each new type needs its own
            // case.
            throw new UnexpectedTypeException(serverType);
        }
      }

      // Written only on success; error returns leave data.integration as it was.
      data.integration = serverHandler;
      return null;
    }
  } // class ServerOptionsCard
} // class ServerSettingsPanel
