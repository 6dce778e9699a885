/*
 * License exception for an unsupported platform that carries only a message, which must not be
 * null.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public final class UnsupportedPlatformException2 extends LicenseException {
   public UnsupportedPlatformException2(@NotNull String message) {
      super(message);
      if (message == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      }
   }
}
