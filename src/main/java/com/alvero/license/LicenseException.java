package com.alvero.license;

import com.alvero.util.ProfilerException;

import org.jetbrains.annotations.NotNull;

/**
 * Why a license cannot be used. The message is shown to the user.
 */
public class LicenseException extends ProfilerException {
  public LicenseException(@NotNull String message) {
    super(message);
  }
}
