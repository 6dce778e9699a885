/*
 * Callback taking a License; the default handleLicense does nothing.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public interface LicenseHandler {
  default void handleLicense(@NotNull License license) {
  }
}
