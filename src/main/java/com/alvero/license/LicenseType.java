/*
 * Tells a perpetual license from a subscription one.
 */
package com.alvero.license;

public enum LicenseType {
  PERPETUAL,
  SUBSCRIPTION;

  public boolean isPerpetual() {
    return this == PERPETUAL;
  }

  public boolean isSubscription() {
    return this == SUBSCRIPTION;
  }
}
