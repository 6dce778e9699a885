/*
 * Shows one of six failure cards in a wizard step after license activation has failed, choosing
 * the card from the type of the LicenseException held in the wizard state. handleRequest maps that
 * exception to a FailureKind, fills in the data its card needs (server info, the loaded license or
 * the exception message), sets the wizard's toolbar actions and switches the card pane. The card
 * panels are inner classes that read the outer controller and proxy settings when their links or
 * buttons are clicked. Those clicks send the user back to the key page, to the offline page, to
 * proxy configuration or to a web page. getFailureKind reports which card is currently shown.
 */
package com.alvero.license.ui;

import com.alvero.ak.context.DataContext;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.license.EvaluationExpiredException;
import com.alvero.license.LicenseActivator;
import com.alvero.license.LicenseException;
import com.alvero.license.LicenseLoadException;
import com.alvero.license.RestrictedPlatformException;
import com.alvero.license.ServerUnreachableException;
import com.alvero.license.UnsupportedPlatformException;
import com.alvero.license.License;
import com.alvero.proxy.ProxyConfigPanel;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.ActionButton;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.EmptyLabel;
import com.alvero.ui.FileOpener;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.SiteUrls;
import com.alvero.ui.Spacing;
import com.alvero.ui.WizardPage;
import com.alvero.ui.WizardStep;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ButtonStyle;
import com.alvero.util.Assertions;
import com.alvero.util.ServerInfo;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ActivationPanel implements WizardStep<WizardState> {
    @NotNull private final ActivationFailedPanel generalErrorPanel;
    /**
     * Built in a field initializer, which runs before the constructor body assigns controller and
     * proxyContext; its listeners read those outer fields only when clicked, after construction
     * has finished, so they must not be read directly while this panel is being built.
     */
    @NotNull private final CannotConnectPanel cannotConnectPanel = new CannotConnectPanel();
    @NotNull private final RenewalRequiredPanel renewalPanel;
    /**
     * Card container keyed by FailureKind; handleRequest picks the card to show and getFailureKind
     * reads back the key of the card on screen.
     */
    @NotNull private final AbstractTabPane cardPanel = new AbstractTabPane();
    @NotNull private final LicenseWizard controller;
    @NotNull private final ProxySettingsManager proxyContext;
    
    public ActivationPanel(@NotNull LicenseWizard controller, @NotNull ProxySettingsManager proxyContext) {
        this.controller = controller;
        this.proxyContext = proxyContext;
        generalErrorPanel = new ActivationFailedPanel(controller);
        renewalPanel = new RenewalRequiredPanel(controller);
        // One card is added per FailureKind constant, six in all, so every key that handleRequest
        // shows and getFailureKind casts has a matching card.
        cardPanel.addCard(FailureKind.CANNOT_CONNECT, cannotConnectPanel);
        cardPanel.addCard(FailureKind.EVALUATION_EXPIRED, new EvaluationEndedPanel(controller));
        cardPanel.addCard(FailureKind.NO_FREE_UPGRADE, renewalPanel);
        cardPanel.addCard(FailureKind.PAYMENT_OVERDUE, new PaymentOverduePanel(controller));
        cardPanel.addCard(FailureKind.SUBSCRIPTION_EXPIRED, new SubscriptionExpiredPanel(controller));
        cardPanel.addCard(FailureKind.GENERAL, generalErrorPanel);
    }
    
    @NotNull
    @Override public JComponent getComponent() {
        return cardPanel;
    }
    
    /**
     * Builds the whole failure screen from the request in one call; every branch returns false.
     */
    @Override public boolean handleRequest(@NotNull WizardState request) {
        // The failure comes from the request's owner field; a null owner is passed to
        // Assertions.fail before any instanceof check runs.
        LicenseException failure = request.owner;
        if (failure == null) Assertions.fail();
        // The instanceof checks run in this order and the first match wins, so any
        // LicenseException that matches none of the five named types ends up on the GENERAL card.
        if (failure instanceof ServerUnreachableException) {
            // Only the connection failure gets the Check License and Retry actions; every other
            // branch offers only the Exit action.
            cannotConnectPanel.showServerInfo(request.getLicense());
            // Check License and Retry are new instances on each call, and both act on this outer
            // panel through goBack or the controller.
            controller.setActions(new CheckLicenseAction(), new RetryAction(), controller.getCancelAction());
            cardPanel.showCard(FailureKind.CANNOT_CONNECT);
        } else if (failure instanceof EvaluationExpiredException) {
            controller.setActions(controller.getCancelAction());
            cardPanel.showCard(FailureKind.EVALUATION_EXPIRED);
        } else if (failure instanceof LicenseLoadException) {
            LicenseLoadException loadFailure = (LicenseLoadException) failure;
            // The loaded license is stored in the renewal panel because its Buy Renewal button
            // reads the field only when clicked and passes it to LicenseActivator.requestLicense;
            // it has to be set before that card is shown.
            renewalPanel.licenseInfo = loadFailure.license;
            controller.setActions(controller.getCancelAction());
            cardPanel.showCard(FailureKind.NO_FREE_UPGRADE);
        } else if (failure instanceof RestrictedPlatformException) {
            controller.setActions(controller.getCancelAction());
            cardPanel.showCard(FailureKind.PAYMENT_OVERDUE);
        } else if (failure instanceof UnsupportedPlatformException) {
            controller.setActions(controller.getCancelAction());
            cardPanel.showCard(FailureKind.SUBSCRIPTION_EXPIRED);
        } else {
            // The exception message is shown unchanged. Only this branch also offers Back.
            generalErrorPanel.statusText.setText(failure.getMessage());
            controller.setActions(controller.getBackAction(), controller.getCancelAction());
            cardPanel.showCard(FailureKind.GENERAL);
        }
        return false;
    }
    
    /**
     * Precondition: a card must already be showing, as handleRequest ensures on every call; the
     * cast holds because every key added to cardPanel is a FailureKind constant.
     */
    @NotNull public final FailureKind getFailureKind() {
        FailureKind result = (FailureKind) cardPanel.getShownKey();
        if (result == null) Assertions.fail();
        //noinspection ConstantConditions
        return result;
    }
    
    /**
     * Shared by the Check License action and the double-check link on the cannot-connect card; it
     * returns to the controller's key page, sliding to the right.
     */
    private void goBack() {
        controller.showPage(controller.getKeyPage(), AbstractTabPane.Transition.SLIDE_TO_RIGHT);
    }
    
    /**
     * Card for the GENERAL key; statusText is public so that handleRequest can write the exception
     * message into it.
     */
    private final class ActivationFailedPanel extends JPanel {
        @NotNull public final EmptyLabel statusText = new EmptyLabel();
    
        public ActivationFailedPanel(@NotNull LicenseWizard controller) {
            super(new GridBagLayout());
            GridBagPanelBuilder contentBuilder = new GridBagPanelBuilder(1);
            contentBuilder.add(createTitleLabel("Activation Failed"));
            PanelBuilder textBuilder = new PanelBuilder();
            contentBuilder.add(textBuilder).setInsetTop(Spacing.scale(1.0));
            textBuilder.addComponent(statusText);
            textBuilder.newLine().addText("You can also ").addComponent(Components.createEnterKeyButton(controller)).addLine(".");
            contentBuilder.addVerticalSpacer();
            contentBuilder.addTo(this);
        }
    }
    
    private final class CannotConnectPanel extends JPanel {
        @NotNull private final JLabel titleLabel = Components.createLabel("");
        /**
         * Wraps the invalid-address section so that showServerInfo can hide or show it as a whole.
         */
        @NotNull private final JPanel serverDetailsPanel = new JPanel(new GridBagLayout());
        /**
         * Host and port each appear twice, once in the address hint and once in the firewall hint,
         * and showServerInfo sets both pairs to the same values.
         */
        @NotNull private final JLabel hostValueLabel = Components.createLabel("");
        @NotNull private final JLabel portValueLabel = Components.createLabel("");
        @NotNull private final JLabel firewallHostLabel = Components.createLabel("");
        @NotNull private final JLabel firewallPortLabel = Components.createLabel("");
        /**
         * Switches between the two off-line texts, keyed "shls" and "yk"; showServerInfo picks one
         * for each request.
         */
        @NotNull private final AbstractTabPane reasonCards = new AbstractTabPane();

        public CannotConnectPanel() {
            super(new GridBagLayout());
            GridBagPanelBuilder contentBuilder = new GridBagPanelBuilder(1);
            contentBuilder.add(createTitleLabel("Cannot Connect to the License Server"));
            PanelBuilder textBuilder = new PanelBuilder();
            textBuilder.addLine("Unfortunately, it was not possible to establish a connection to the license server.")
                    .addLine("The following reasons are possible:");
            contentBuilder.add(textBuilder).setInsetTop(Spacing.scale(1.0));
            
            GridBagPanelBuilder serverBuilder = new GridBagPanelBuilder();
            serverBuilder.add(SwingUtils.createSectionLabel("Invalid address of the license server")).setInsetTop(Spacing.scale(2.0));
            ActionButton doubleCheckLink = new ActionButton("Please double check");
            // Sends the user back to the key page, where the host and port can be corrected.
            doubleCheckLink.addActionListener(e -> goBack());
            PanelBuilder doubleCheckBuilder = new PanelBuilder();
            doubleCheckBuilder.addComponent(doubleCheckLink).addText(" that the license server host ")
                    .addComponent(hostValueLabel).addText("and port ").addComponent(portValueLabel).addLine(" are correct.");
            serverBuilder.add(doubleCheckBuilder).setInsetTop(Spacing.scale(1.0));
            serverBuilder.addTo(serverDetailsPanel);
            contentBuilder.add(serverDetailsPanel);

            contentBuilder.add(SwingUtils.createSectionLabel("You are behind a proxy or firewall")).setInsetTop(Spacing.scale(2.0));
            ActionButton proxyLink = new ActionButton("check proxy configuration");
            // A new ProxyConfigPanel is created on each click from the outer proxyContext field.
            proxyLink.addActionListener(e -> new ProxyConfigPanel(proxyContext).configureTitle());
            PanelBuilder offlineText = new PanelBuilder();
            offlineText.addText("If you are behind a HTTP(S) proxy, please ").addComponent(proxyLink);
            offlineText.addLine("and try again.");
            contentBuilder.add(offlineText).setInsetTop(Spacing.scale(1.0));
            PanelBuilder firewallText = new PanelBuilder();
            firewallText.addText("Your firewall should allow TCP/IP connections to host ").addComponent(firewallHostLabel)
                    .addText("on port ").addComponent(firewallPortLabel).addText(".");
            contentBuilder.add(firewallText).setInsetTop(Spacing.scale(1.0));

            contentBuilder.add(SwingUtils.createSectionLabel("You are off-line")).setInsetTop(Spacing.scale(2.0));
            contentBuilder.add(reasonCards).setInsetTop(Spacing.scale(1.0));
            
            PanelBuilder shlsBuilder = new PanelBuilder();
            shlsBuilder.addLine("If your computer is not connected to the Internet or it's behind the firewall");
            shlsBuilder.addLine("or proxy which blocks access to the license server, please contact your");
            shlsBuilder.addLine("system administrator.");
            // This variant is text only and has no link.
            reasonCards.addCard("shls", shlsBuilder);
    
            ActionButton activateOfflineButton = new ActionButton("off-line activation path");
            // The "yk" variant adds a link that slides forward to the controller's offline page.
            activateOfflineButton.addActionListener(e -> controller.showPage(controller.getOfflinePage(), AbstractTabPane.Transition.SLIDE_TO_LEFT));
            PanelBuilder ykBuilder = new PanelBuilder();
            ykBuilder.addLine("If your computer is not connected to the Internet or it's behind the firewall");
            ykBuilder.addLine("or proxy which blocks access to the license server, please follow");
            ykBuilder.addComponent(activateOfflineButton).addLine(".");
            reasonCards.addCard("yk", ykBuilder);
    
            contentBuilder.addVerticalSpacer();
            contentBuilder.addTo(this);
        }
    
        /**
         * Called by handleRequest before the CANNOT_CONNECT card is shown; it fills the host and
         * port labels and chooses which reason sections apply to this server.
         */
        public void showServerInfo(@NotNull ServerInfo serverInfo) {
            titleLabel.setText(serverInfo.toUrlString());
            String host = serverInfo.getHost();
            // The port is shown as a plain decimal with no grouping, e.g. 8443 becomes "8443".
            String port = Integer.toString(serverInfo.getPort());
            hostValueLabel.setText(host);
            portValueLabel.setText(port);
            firewallHostLabel.setText(host);
            firewallPortLabel.setText(port);
            
            // If the server host equals the host of the link from SiteUrls.resolveSiteLink, the
            // address section is hidden and the "yk" card with the off-line activation link is
            // shown; any other host keeps the address section and shows "shls". The check uses
            // String.equals, so case must match exactly.
            boolean ykOffline = SiteUrls.resolveSiteLink("").getHost().equals(host);
            serverDetailsPanel.setVisible(!ykOffline);
            reasonCards.showCard(ykOffline ? "yk" : "shls");
        }
    }
    
    /**
     * Used by the buy buttons with "/buy": the path is turned into a full site URL by
     * SiteUrls.buildSiteUrl and opened through FileOpener.
     */
    private static void openUrl(String url, ActionEvent event) {
        FileOpener.open(SiteUrls.buildSiteUrl(url));
    }
    
    private final class RenewalRequiredPanel extends JPanel {
        /**
         * Set by handleRequest from the LicenseLoadException and read only when Buy Renewal is
         * clicked; it stays null until the first NO_FREE_UPGRADE request.
         */
        private License licenseInfo;
    
        public RenewalRequiredPanel(@NotNull LicenseWizard controller) {
            super(new GridBagLayout());
            GridBagPanelBuilder contentBuilder = new GridBagPanelBuilder(1);
            contentBuilder.add(createTitleLabel("Renewal is Required"));
            PanelBuilder textBuilder = new PanelBuilder();
            contentBuilder.add(textBuilder).setInsetTop(Spacing.scale(1.0));
            textBuilder.addText("Your license does not allow free upgrade to Acme Monitor 2021.6").addLine(".");
            final JButton buyButton = SwingUtils.createPushButton("Buy Renewal{B}");
            ButtonStyle.PRIMARY.apply(buyButton, true);
            buyButton.addActionListener(e -> LicenseActivator.requestLicense(licenseInfo));
            textBuilder.addText("To use Acme Monitor 2021.6 you need to ")
                    .addComponent(buyButton).addLine(".");
            textBuilder.newLine().addText("You can also ").addComponent(Components.createEnterKeyButton(controller)).addLine(".");
            contentBuilder.addVerticalSpacer();
            contentBuilder.addTo(this);
        }
    }
    
    /**
     * Card for the PAYMENT_OVERDUE key: explanatory text plus the button from
     * Components.createEnterKeyButton, with no buy action.
     */
    private final class PaymentOverduePanel extends JPanel {
        public PaymentOverduePanel(@NotNull LicenseWizard controller) {
            super(new GridBagLayout());
            GridBagPanelBuilder contentBuilder = new GridBagPanelBuilder(1);
            contentBuilder.add(createTitleLabel("Payment Overdue"));
            PanelBuilder textBuilder = new PanelBuilder();
            contentBuilder.add(textBuilder).setInsetTop(Spacing.scale(1.0));
            textBuilder.addLine("Your temporary license has expired due to an overdue payment.")
                    .addText("Please contact ").addComponent(Components.createLabel("sales@acme.example"))
                    .addLine(" to resolve this issue.");
            textBuilder.newLine().addText("You can also ").addComponent(Components.createEnterKeyButton(controller)).addLine(".");
            contentBuilder.addVerticalSpacer();
            contentBuilder.addTo(this);
        }
    }
    
    /**
     * Card for the SUBSCRIPTION_EXPIRED key; it has the same layout as the evaluation card, and
     * its buy button opens the "/buy" site page.
     */
    private final class SubscriptionExpiredPanel extends JPanel {
        public SubscriptionExpiredPanel(@NotNull LicenseWizard controller) {
            super(new GridBagLayout());
            GridBagPanelBuilder contentBuilder = new GridBagPanelBuilder(1);
            contentBuilder.add(createTitleLabel("Your Subscription has Expired"));
            PanelBuilder textBuilder = new PanelBuilder();
            contentBuilder.add(textBuilder).setInsetTop(Spacing.scale(1.0));
            JButton buyButton = SwingUtils.createPushButton("Buy a License{B}");
            ButtonStyle.PRIMARY.apply(buyButton, true);
            buyButton.addActionListener(e -> openUrl("/buy", e));
            textBuilder.addLine("Your subscription has expired.").addText("To keep using Acme Monitor 2021.6 you need to ")
                    .addComponent(buyButton).addLine(".");
            textBuilder.newLine().addText("You can also ").addComponent(Components.createEnterKeyButton(controller)).addLine(".");
            contentBuilder.addVerticalSpacer();
            contentBuilder.addTo(this);
        }
    }
    
    /**
     * Card for the EVALUATION_EXPIRED key; its buy button opens the "/buy" site page.
     */
    private final class EvaluationEndedPanel extends JPanel {
        public EvaluationEndedPanel(@NotNull LicenseWizard controller) {
            super(new GridBagLayout());
            GridBagPanelBuilder contentBuilder = new GridBagPanelBuilder(1);
            contentBuilder.add(createTitleLabel("Evaluation Period has Ended"));
            PanelBuilder textBuilder = new PanelBuilder();
            contentBuilder.add(textBuilder).setInsetTop(Spacing.scale(1.0));
            JButton buyButton = SwingUtils.createPushButton("Buy a License{B}");
            ButtonStyle.PRIMARY.apply(buyButton, true);
            buyButton.addActionListener(e -> openUrl("/buy", e));
            textBuilder.addLine("Your evaluation period has ended.").addText("To keep using Acme Monitor 2021.6 you need to ")
                    .addComponent(buyButton).addLine(".");
            textBuilder.newLine().addText("You can also ").addComponent(Components.createEnterKeyButton(controller)).addLine(".");
            contentBuilder.addVerticalSpacer();
            contentBuilder.addTo(this);
        }
    }
    
    /**
     * Keys of the card pane; each constant is bound to exactly one card in the constructor.
     */
    public static enum FailureKind {
        CANNOT_CONNECT, EVALUATION_EXPIRED, NO_FREE_UPGRADE, PAYMENT_OVERDUE, SUBSCRIPTION_EXPIRED, GENERAL;
    }
    
    /**
     * Shared by every failure card so that all their titles use Theme.ERROR_COLOR.
     */
    @NotNull
    private static JLabel createTitleLabel(@NotNull String title) {
        JLabel titleLabel = SwingUtils.createTitle(title);
        titleLabel.setForeground(Theme.ERROR_COLOR);
        return titleLabel;
    }
    
    /**
     * No target is accepted as a next step; the user leaves through the actions and links this
     * panel sets up.
     */
    @Override public boolean isNextStep(@NotNull WizardState request, @NotNull WizardStep<WizardState> target) {
        return false;
    }
    
    /**
     * Never reports a validation message, whatever the direction.
     */
    @Nullable @Override public String validate(@NotNull WizardState request, @NotNull WizardPage.Direction description) {
        return null;
    }
    
    /**
     * Offered only for connection failures; like the double-check link, it returns to the key
     * page.
     */
    private final class CheckLicenseAction extends ToolbarAction {
        public CheckLicenseAction() {
            setText2("< Check License{C}");
        }
    
        @Override public void perform(@NotNull DataContext context) {
            goBack();
        }
    }
    
    private final class RetryAction extends ToolbarAction {
        public RetryAction() {
            setText2("Retry{R}");
            setOwnSized(true);
        }
    
        /**
         * Jumps back to the key page without animation. If the controller's current step is still
         * this panel afterwards, the retry counts as failed, so an error is shown and the wizard
         * is closed.
         */
        @Override public void perform(@NotNull DataContext context) {
            controller.showPage(controller.getKeyPage(), AbstractTabPane.Transition.INSTANTLY);
            if (controller.getCurrentStep() == ActivationPanel.this) {
                controller.showError("Connection failed");
                controller.close();
            }
        }
    }
}
