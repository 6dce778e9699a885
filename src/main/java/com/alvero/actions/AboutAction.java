/*
 * Toolbar action that opens a license wizard dialog for the current license, built from
 * collaborators the constructor takes from the session component. prepare() enables the action
 * only while getCurrentLicense() returns a license, so the toolbar only reaches showAboutDialog()
 * in that state. That method fills a WizardState with the license, builds the wizard, sets its
 * starting card and progress page, and then shows it.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.component.SessionComponent;
import com.alvero.license.LicenseManager2;
import com.alvero.license.ui.LicenseWizard;
import com.alvero.license.ui.WizardState;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.Icons;

import org.jetbrains.annotations.NotNull;

/**
 * An action that shows the profiler about dialog.
 */
public final class AboutAction extends ToolbarAction {
  /**
   * Manager of the session.
   */
  @NotNull
  private final LicenseManager2 sessionState;

  /**
   * Applications settings storage.
   */
  @NotNull
  private final ProxySettingsManager settingsStore;
  /**
   * Used to show notifications.
   */
  @NotNull
  private final NotificationManager notifier;

  /**
   * Cached resources like icons.
   */
  @NotNull
  private final Icons icons;

  /**
   * Class constructor.
   */
  public AboutAction(@NotNull SessionComponent context) {
    // Despite its name, sessionState holds the capture factory, a LicenseManager2. It answers the
    // license queries in prepare() and showAboutDialog() and is also handed to the wizard.
    this.sessionState = context.getCaptureFactory();
    this.settingsStore = context.getProxySettingsManager();
    this.notifier = context.getNotificationManager();
    this.icons = context.getIcons();

    setText2("About Fabrikam Tracer{A}");
  }

  @Override
  public void prepare(@NotNull DataContext dataContext) {
    // Re-evaluated on each prepare(), so the action becomes enabled as soon as a current license
    // appears.
    setEnabled(this.sessionState.getCurrentLicense() != null);
  }

  @Override
  public void perform(@NotNull DataContext dataContext) {
    showAboutDialog();
  }

  /**
   * Show the "About" dialog.
   */
  public void showAboutDialog() {
    final WizardState state = new WizardState();
    // The state must hold the license before the wizard is constructed, because the wizard
    // receives the state object in its constructor.
    state.context = this.sessionState.requireCurrentLicense();
    final LicenseWizard wizard =
        new LicenseWizard(
            state,
            this.settingsStore,
            this.notifier,
            this.sessionState,
            this.icons
        );

    // The card selection and starting page are set before showDialog(), which receives the
    // action's name from requireName() for the dialog.
    wizard.setInitialCard(AbstractTabPane.CardSelection.CURRENT_CARD);
    wizard.showPage(wizard.getProgressPage(), AbstractTabPane.Transition.INSTANTLY);
    wizard.showDialog(requireName());
  }
}
