package com.alvero.license;

import org.jetbrains.annotations.NotNull;

/**
 * The license is bound to another machine or process, or its data cannot be read on this one.
 */
public final class HostMismatchException extends LicenseException {
  public HostMismatchException(@NotNull String message) {
    super(message);
  }
}
