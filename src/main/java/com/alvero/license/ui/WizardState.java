/*
 * Holds the mutable wizard data that the pages share: ChoicePage writes choice, the offline page
 * resets key, LicenseWizard.onClose reads activated, and getLicense reads owner.
 */
package com.alvero.license.ui;

import com.alvero.license.License;
import com.alvero.license.LicenseException;
import com.alvero.license.ServerUnreachableException;
import com.alvero.util.Checks;
import com.alvero.util.ServerInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WizardState {
  public enum Choice {
    ACTIVATE,
    EVALUATE
  }

  public @Nullable Choice choice;

  public @NotNull String key = "";

  public @Nullable License context;

  public boolean activated;

  public @Nullable LicenseException owner;


  @NotNull
  public final ServerInfo getLicense() {
    // owner must be a ServerUnreachableException for this cast to succeed; a null owner goes to
    // Checks.throwNpe.
    ServerUnreachableException serverUnreachableException = (ServerUnreachableException) this.owner;
    if (serverUnreachableException == null) {
      Checks.throwNpe();
    }
    return serverUnreachableException.response;
  }
}
