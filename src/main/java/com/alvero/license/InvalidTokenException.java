package com.alvero.license;

/**
 * The license key is not a valid key.
 */
public final class InvalidTokenException extends LicenseException {
  public InvalidTokenException() {
    super("Invalid license key");
  }
}
