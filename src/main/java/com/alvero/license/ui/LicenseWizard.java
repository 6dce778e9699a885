/*
 * Assembles the license wizard. It builds each page with a reference back to itself, registers the
 * pages in a fixed step order, sizes and labels the navigation actions, and reports the outcome
 * through a CompletableFuture. Pages call back into it to switch pages, copy an activation URL or
 * raise short notifications. onClose reads the shared WizardState that all the pages edit and uses
 * it to complete the future.
 */
package com.alvero.license.ui;

import com.alvero.license.LicenseManager2;
import com.alvero.proxy.ProxySettingsManager;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.CornerPanel;
import com.alvero.ui.Icons;
import com.alvero.ui.WizardPage;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.notice.NotificationManager;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.ak.notice.Placement;
import com.alvero.ak.notice.Severity;
import com.alvero.util.MnemonicText;
import com.alvero.util.ServerInfo;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class LicenseWizard extends WizardPage<WizardState> {
  @NotNull private final ChoicePage choicePage;
  @NotNull private final OfflineActivationPage offlinePage;

  @NotNull private final NotificationManager notifier;
  @NotNull private final LicenseActivationStep keyPage;
  @NotNull private final ActivationPanel statusPage;
  @NotNull private final LicenseDetailsStep progressPage;
  /**
   * Completed by onClose with state.activated, so anyone waiting on it receives the final value of
   * that flag.
   */
  @NotNull private CompletableFuture<Boolean> activated = new CompletableFuture<>();

  public LicenseWizard(@NotNull WizardState wizardState, @NotNull ProxySettingsManager proxySettingsManager, @NotNull NotificationManager notifier, @NotNull LicenseManager2 licenseManager, @NotNull Icons icons) {
    super(wizardState);
    this.notifier = notifier;

    choicePage = new ChoicePage(this);
    offlinePage = new OfflineActivationPage(LicenseWizard.this);
    keyPage = new LicenseActivationStep(this, licenseManager, notifier);
    statusPage = new ActivationPanel(this, proxySettingsManager);
    progressPage = new LicenseDetailsStep(this, icons);

    // The list order sets the step order. The evaluation panel is registered here but kept in no
    // field, so no getter reaches it.
    setSteps(List.of(
      choicePage,
      new EvaluationPanel(this, icons),
      keyPage,
      offlinePage,
      statusPage,
      progressPage
    ));

    getCloseAction().setOwnSized(true);
    getCancelAction().setOwnSized(true);
    getNextAction().setOwnSized(true);
    ToolbarAction backAction = getBackAction();
    backAction.setOwnSized(true);
    backAction.setMnemonicText(MnemonicText.parse("< Back{B}"));

    setCorner(new CornerPanel.Default());
    setStartPage(startPage);
  }

  @NotNull
  public final CompletableFuture<Boolean> getActivated() {
    return this.activated;
  }

  /**
   * Swaps in a new future. A future that onClose has already completed keeps its value, because
   * CompletableFuture.complete has no effect once a future is complete.
   */
  public final void setActivated(@NotNull CompletableFuture<Boolean> completableFuture) {
    this.activated = completableFuture;
  }

  @Override
  public void onClose(int exitCode) {
    super.onClose(exitCode);
    // Runs after the base close handling, so the future gets whatever state.activated holds at
    // that point.
    activated.complete(state.activated);
  }

  @NotNull
  public final ChoicePage getChoicePage() {
    return this.choicePage;
  }

  @NotNull
  public final LicenseDetailsStep getProgressPage() {
    return this.progressPage;
  }

  @NotNull
  public final OfflineActivationPage getOfflinePage() {
    return this.offlinePage;
  }

  @NotNull
  public final LicenseActivationStep getKeyPage() {
    return this.keyPage;
  }

  @NotNull
  public final ActivationPanel getStatusPage() {
    return this.statusPage;
  }

  /**
   * Copies the URL form of the given ServerInfo, then confirms with a notice; the offline page's
   * copy button calls this.
   */
  public void copyToClipboard(@NotNull ServerInfo license) {
    SwingUtils.copyToClipboard(license.toUrlString());
    showCopiedNotice();
  }

  public final void showCopiedNotice() {
    NotificationModel notice = new NotificationModel(Severity.INFO);
    notice.setDuration(1000);
    notice.setPlacement(Placement.NONE);
    notice.setMessage("Copied to clipboard");
    notifier.show(notice);
  }

  public final void showError(@NotNull String message) {
    // Built like the copy notice, but with DANGER severity and twice the duration (2000 against
    // 1000).
    NotificationModel notice = new NotificationModel(Severity.DANGER);
    notice.setDuration(2000);
    notice.setPlacement(Placement.NONE);
    notice.setMessage(message);
    notifier.show(notice);
  }
}
