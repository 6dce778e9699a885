/*
 * Shows a three-step off-line activation page: copy an activation URL built from server info in
 * the wizard state, open it on another machine, then return to the key entry page. handleRequest
 * loads that server info through WizardState.getLicense into the inner panel, where the copy
 * button later reads it. The continue button resets the state's key and slides to the wizard's key
 * page. validate always returns null and isNextStep always returns false.
 */
package com.alvero.license.ui;

import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.ActionButton;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.util.Checks;
import com.alvero.util.ServerInfo;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OfflineActivationPage implements WizardStep<WizardState> {
  @NotNull
  private final OfflinePanel panel = new OfflinePanel();
  @NotNull
  private final LicenseWizard wizard;

  public OfflineActivationPage(@NotNull LicenseWizard wizard) {
    this.wizard = wizard;
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this.panel;
  }

  @Override
  public boolean handleRequest(@NotNull WizardState state) {
    // getLicense requires state.owner to hold a ServerUnreachableException; the ServerInfo it
    // returns is stored for the copy button.
    ServerInfo license = state.getLicense();
    this.panel.setLicense(license);
    // Only Back and Next are offered on this page.
    this.wizard.setActions(this.wizard.getBackAction(), this.wizard.getNextAction());
    return false;
  }

  @Override
  @Nullable
  public String validate(@NotNull WizardState state, @NotNull WizardPage.Direction direction) {
    return null;
  }

  @Override
  public boolean isNextStep(@NotNull WizardState state, @NotNull WizardStep<WizardState> previousStep) {
    return false;
  }

  private final class OfflinePanel extends JPanel {
    /**
     * Null until handleRequest first runs; after that it holds the server info from the latest
     * visit.
     */
    @Nullable
    private ServerInfo license;

    public OfflinePanel() {
      super(new GridBagLayout());
      GridBagPanelBuilder builder = new GridBagPanelBuilder(1);
      builder.add(SwingUtils.createTitle("Off-line Activation"));
      builder.add(SwingUtils.createSectionLabel("Step #1: Get activation URL")).setInsetTop(Spacing.scale(2.0));
      ActionButton copyButton = new ActionButton("Copy specially crafted activation URL");
      copyButton.addActionListener(event -> {
        ServerInfo serverInfo = this.license;
        // A click before handleRequest has set the license goes to Checks.throwNpe instead of
        // reaching copyToClipboard.
        if (serverInfo == null) {
          Checks.throwNpe();
        }
        wizard.copyToClipboard(serverInfo);
      });
      PanelBuilder copyPanel = new PanelBuilder();
      copyPanel.addComponent(copyButton).addText(" to the clipboard.");
      builder.add(copyPanel).setInsetTop(Spacing.scale(1.0));
      builder.add(SwingUtils.createSectionLabel("Step #2: Open activation URL in a web browser")).setInsetTop(Spacing.scale(2.0));
      PanelBuilder descriptionPanel = new PanelBuilder();
      descriptionPanel.addLine("Open the copied URL in a web browser on any computer which has Internet access.").addLine("You will get the key for off-line activation. Then transfer the obtained key back to").addText("this computer.");
      builder.add(descriptionPanel).setInsetTop(Spacing.scale(1.0));
      builder.add(SwingUtils.createSectionLabel("Step #3: Continue activation")).setInsetTop(Spacing.scale(2.0));
      ActionButton continueButton = new ActionButton("Continue the activation");
      continueButton.addActionListener(event -> {
        // Resets the shared key to the value WizardState starts with, before sliding left to the
        // key page.
        wizard.state.key = "";
        wizard.showPage(wizard.getKeyPage(), AbstractTabPane.Transition.SLIDE_TO_LEFT);
      });
      PanelBuilder continuePanel = new PanelBuilder();
      continuePanel.addComponent(continueButton).addText(" once the key is received.");
      builder.add(continuePanel).setInsetTop(Spacing.scale(1.0));
      builder.addVerticalSpacer();
      builder.addTo(this);
    }

    public void setLicense(@NotNull ServerInfo value) {
      this.license = value;
    }
  }
}
