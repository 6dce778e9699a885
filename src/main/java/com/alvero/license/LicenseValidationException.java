package com.alvero.license;

import org.jetbrains.annotations.NotNull;

/**
 * A license that was read but is not valid.
 */
public final class LicenseValidationException extends LicenseException {
  public LicenseValidationException(@NotNull String message) {
    super(message);
  }
}
