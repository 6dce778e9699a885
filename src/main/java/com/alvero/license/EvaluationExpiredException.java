/*
 * Exception type for an ended evaluation period, holding the license it concerns and a message,
 * and rejecting null for either argument once the superclass has received them.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public final class EvaluationExpiredException extends LicenseHolder {
   public EvaluationExpiredException(@NotNull License2 license, @NotNull String message) {
      super(license, message);
      if (license == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (message == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      }
   }
}
