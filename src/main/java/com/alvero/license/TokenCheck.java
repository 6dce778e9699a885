/*
 * Validates the token stored as the license data's name in three steps, each of which can throw
 * InvalidTokenException. LicenseManager must classify the token as VALID_TOKEN, a non-floating
 * license must have a version equal to the token, and the token may contain * only when the
 * license has the shls feature.
 */
package com.alvero.license;

import org.jetbrains.annotations.NotNull;

public final class TokenCheck implements LicenseAction {
   @NotNull
   private final License licenseInfo;

   public TokenCheck(@NotNull License info) {
      if (info == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         this.licenseInfo = info;
      }
   }

   @Override
   public void run() throws InvalidTokenException {
      String token = this.licenseInfo.getLicenseData().getName();
      TokenStatus validationResult = LicenseManager.classifyToken(token);
      if (validationResult != TokenStatus.VALID_TOKEN) {
         throw new InvalidTokenException();
      }

      if (!this.licenseInfo.isFloating() && !this.licenseInfo.getVersion().equals(token)) {
         throw new InvalidTokenException();
      }

      if (!this.licenseInfo.hasShlsFeature() && token.contains("*")) {
         throw new InvalidTokenException();
      }
   }
}
