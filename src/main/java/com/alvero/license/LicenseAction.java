/*
 * No-argument action whose run may throw the listed license exceptions.
 */
package com.alvero.license;

@FunctionalInterface
public interface LicenseAction {
  @SuppressWarnings("RedundantThrows")
  void run() throws LicenseLoadException, UnsupportedPlatformException2, InvalidTokenException, HostMismatchException, LicenseHolder;
}
