/*
 * Asks the user to accept the EULA through a dialog built on the Swing event thread, then records
 * whatever answer completes the future.
 */
package com.alvero.eula;

import com.alvero.app.Notifier;
import com.alvero.component.Location;
import com.alvero.ui.SwingUtils;
import com.alvero.license.LicenseAgreementDialog;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public final class PromptingEulaAgreement extends EulaAgreement {
  private final @NotNull Notifier settings;

  @Inject
  public PromptingEulaAgreement(
      @NotNull @Location(kind = Location.LocationKind.APP_HOME) File appHome,
      @NotNull Notifier settings) {
    super(appHome);
    this.settings = settings;
  }

  @Override
  protected void promptAcceptance(@NotNull CompletableFuture<Boolean> resultFuture) {
    // Registered before the dialog exists so the answer is persisted whenever it arrives; false
    // deletes the marker file.
    resultFuture.thenAccept(this::setAccepted);

    SwingUtils.invokeLater(() -> {
      LicenseAgreementDialog dialog = new LicenseAgreementDialog(resultFuture, settings);
      dialog.showDialog("Acme Watcher 2021.6 - Software License Agreement");
    });
  }
}
