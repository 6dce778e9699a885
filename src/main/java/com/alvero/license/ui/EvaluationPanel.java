/*
 * Provides the wizard step for getting an evaluation license: it builds a form that explains how
 * to request a key and then leads on to key entry. handleRequest offers the Back and cancel
 * actions, validate never objects, and isNextStep accepts only a LicenseActivationStep. The
 * evaluation server is fetched once when the form is built and shared by the button that opens its
 * URL and the link that copies it to the clipboard. A separate button jumps straight to the
 * controller's key page.
 */
package com.alvero.license.ui;

import com.alvero.license.LicenseActivator;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.FileOpener;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Icons;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.ui.laf.theme.ButtonStyle;
import com.alvero.util.ServerInfo;

import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EvaluationPanel implements WizardStep<WizardState> {
    /**
     * Built in the constructor from the icons and returned as the component for every request.
     */
    @NotNull private final EvaluationFormPanel evaluationFormPanel;
    @NotNull private final LicenseWizard controller;

    public EvaluationPanel(@NotNull final LicenseWizard controller, @NotNull Icons icons) {
        this.controller = controller;
        evaluationFormPanel = new EvaluationFormPanel(icons);
    }
    
    @NotNull
    @Override public JComponent getComponent() {
        return evaluationFormPanel;
    }
    
    @Override public boolean handleRequest(@NotNull WizardState request) {
        // Sets Back and cancel on every request and returns false.
        controller.setActions(controller.getBackAction(), controller.getCancelAction());
        return false;
    }
    
    @Nullable @Override public String validate(@NotNull WizardState request, @NotNull WizardPage.Direction description) {
        return null;
    }
    
    /**
     * Only a LicenseActivationStep target is allowed; every other transition is refused.
     */
    @Override public boolean isNextStep(@NotNull WizardState request, @NotNull WizardStep<WizardState> target) {
        return target instanceof LicenseActivationStep;
    }
    
    private final class EvaluationFormPanel extends JPanel {
        public EvaluationFormPanel(@NotNull Icons icons) {
            super(new GridBagLayout());
            GridBagPanelBuilder paneBuilder = new GridBagPanelBuilder(1);
            paneBuilder.add(SwingUtils.createTitle("Obtain Evaluation License"));
            // Fetched once while the panel is built; the open-form button and the copy link both
            // use this same instance.
            final ServerInfo evalServer = LicenseActivator.getEvalServer();
            paneBuilder.add(SwingUtils.createSectionLabel("Step #1: Fill evaluation form")).setInsetTop(Spacing.scale(1.5));
            PanelBuilder fillFormBuilder = new PanelBuilder();
            paneBuilder.add(fillFormBuilder).setInsetTop(Spacing.scale(1.0));
            JButton fillFormButton = SwingUtils.createPushButton("Fill Evaluation Form{F}");
            ButtonStyle.PRIMARY.apply(fillFormButton, true);
            fillFormButton.addActionListener(e -> FileOpener.open(evalServer.toUrlString()));
            fillFormBuilder.addComponent(fillFormButton).addLine(" You will be redirected to Acme website to complete")
                    .addText("a simple registration form. The evaluation license key will be sent to you by email.");
            GridBagPanelBuilder copyUrlBuilder = new GridBagPanelBuilder(2);
            // An icon label whose text is a single space, anchored to the top of its cell beside
            // the copy-URL text.
            JLabel fillerLabel = new JLabel(icons.icon);
            fillerLabel.setText(" ");
            copyUrlBuilder.add(fillerLabel).setInsetTop(Spacing.scale(1.0)).setInsetBottom(Spacing.scale(0.5))
                    .setAnchor(Anchor.NORTH);
            ActionButton copyUrlLink = new ActionButton("copy specially crafted evaluation URL");
            // Passes the ServerInfo object itself to the controller rather than a string, and the
            // controller's copyToClipboard turns it into text.
            copyUrlLink.addActionListener(e -> controller.copyToClipboard(evalServer));
            PanelBuilder copyUrlText = new PanelBuilder();
            copyUrlBuilder.add(copyUrlText);
            copyUrlText.addLine("If your computer is not connected to the Internet or is behind the firewall")
                    .addText("or proxy that blocks access to ").addComponent(Components.createLabel("www.acme.example"))
                    .addText("please ").addComponent(copyUrlLink).addLine(" to the clipboard.");
            copyUrlText.newLine().addLine("You will need to open the copied URL on any computer connected to the Internet,")
                    .addLine("complete the registration, and transfer the obtained key back to this computer.");
            // The two-cell copy-URL grid is made into its own panel before it is added to the
            // page.
            paneBuilder.add(copyUrlBuilder.createPanel())
                    .setInsetTop(Spacing.scale(1.5));
            paneBuilder.add(SwingUtils.createSectionLabel("Step #2: Enter evaluation key")).setInsetTop(Spacing.scale(2.5));
            JButton continueBtn = SwingUtils.createPushButton("Continue the Activation{C}");
            // Goes straight to the key page by calling showPage, not through Next.
            continueBtn.addActionListener(e -> controller.showPage(controller.getKeyPage(), AbstractTabPane.Transition.SLIDE_TO_LEFT));
            PanelBuilder continueBuilder = new PanelBuilder();
            continueBuilder.addComponent(continueBtn).addLine(" once the key is received.");
            paneBuilder.add(continueBuilder).setInsetTop(Spacing.scale(1.0));
            paneBuilder.addVerticalSpacer();
            paneBuilder.addTo(this);
        }
    }
}
