/*
 * Shows the licence wizard as a dialog from the toolbar or menu. The four services given to the
 * constructor are held only to be handed to a new wizard on each run.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.license.LicenseManager2;
import com.alvero.license.ui.LicenseWizard;
import com.alvero.license.ui.WizardState;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.ui.Icons;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the licence wizard at its first page, to enter a licence key or choose another way to
 * license the profiler.
 */
public final class ActivateAction extends ToolbarAction {
  /**
   * Passed on unchanged to the wizard; this action calls nothing on them itself.
   */
  @NotNull private final LicenseManager2 licenseManager;
  @NotNull private final ProxySettingsManager proxySettings;
  @NotNull private final NotificationManager notifications;
  @NotNull private final Icons icons;

  public ActivateAction(@NotNull LicenseManager2 licenseManager, @NotNull ProxySettingsManager proxySettings,
                        @NotNull NotificationManager notifications, @NotNull Icons icons) {
    this.licenseManager = licenseManager;
    this.proxySettings = proxySettings;
    this.notifications = notifications;
    this.icons = icons;
    setText2("License...{L}");
    setDescription("Enter a license key or change the license");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    // A fresh WizardState per run means each opening starts from the first page, with nothing kept
    // from an earlier, possibly cancelled, attempt.
    new LicenseWizard(new WizardState(), proxySettings, notifications, licenseManager, icons).showDialog(requireName());
  }
}
