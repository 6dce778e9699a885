/*
 * LicenseException subtype with an empty message and no further state.
 */
package com.alvero.license;

public class LicenseDeniedException extends LicenseException {
  public LicenseDeniedException() {
    super("");
  }
}
