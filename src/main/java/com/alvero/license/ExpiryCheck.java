/*
 * Checks whether a license has expired and, if so, throws an exception whose type and message
 * depend on the reason. run first asks getExpiry for the relevant end instant, and a null result
 * means the license is still current, so run returns normally. Otherwise the cases are tested in a
 * fixed order: unpaid, then a support end being present, then subscription type, then a general
 * fallback. Because of this order an unpaid license always gets the payment message, even if it
 * also has a support end.
 */
package com.alvero.license;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExpiryCheck implements LicenseAction {
   @NotNull
   private final License2 license;

   public ExpiryCheck(@NotNull License2 license) {
      if (license == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         this.license = license;
      }
   }

   @Override
   public final void run() throws LicenseHolder {
      Instant licenseExpiry = this.getExpiry();
      if (licenseExpiry == null) {
         return;
      }

      if (this.license.isUnpaid()) {
         String message = "Your temporary license has expired due to an overdue payment.\n\nPlease contact sales@acme.example to resolve this issue.";
         throw new RestrictedPlatformException(this.license, message);
      } else if (this.license.hasSupportEnd()) {
         String message = "Your evaluation period has ended.\n\nTo keep using Acme Observer, you need to purchase a license.";
         throw new EvaluationExpiredException(this.license, message);
      } else {
         LicenseType type = this.license.getLicenseType();
         if (type.isSubscription()) {
            String message = "Your subscription has expired.\n\nTo keep using Acme Observer, you need to renew your subscription.";
            throw new UnsupportedPlatformException(this.license, message);
         } else {
            String message = "License expired.\n\nPlease contact sales@acme.example to resolve this issue.";
            throw new LicenseHolder(this.license, message);
         }
      }
   }

   @Nullable
   private Instant getExpiry() {
      Instant expiry = this.license.getLicenseType().isSubscription() ? this.license.getSubscriptionEnd() : this.license.getSupportEnd();
      if (expiry == null) {
         return null;
      } else {
         // The license counts as expired when the data timestamp is past the end, e.g. a timestamp
         // of 1500 ms against an end of 1000 ms; otherwise LicenseUtils.needsRefresh, given the
         // start time and the end, decides whether the end is returned.
         return this.license.getData().timestamp > expiry.toEpochMilli() ? expiry : (LicenseUtils.needsRefresh(this.license.startTime, expiry) ? expiry : null);
      }
   }
}
