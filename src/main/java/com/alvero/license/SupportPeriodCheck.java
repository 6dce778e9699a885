/*
 * Blocks a license whose support period ended on or before the release date, which defaults to
 * ExpirationDates.EXPIRATION and can be replaced through setReleaseDate. run returns early for
 * licenses that have a support end set or are of subscription type. For all others it compares the
 * instant from requireSubscriptionEnd with the release date.
 */
package com.alvero.license;

import com.alvero.util.TimeCodec;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public final class SupportPeriodCheck implements LicenseAction {
   @NotNull
   private final License licenseInfo;
   @NotNull
   private Instant releaseDate;

   public SupportPeriodCheck(@NotNull License info) {
      if (info == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         this.releaseDate = ExpirationDates.EXPIRATION;
         this.licenseInfo = info;
      }
   }

   @Override
   public void run() throws LicenseLoadException {
      if (this.licenseInfo.getSupportEnd() != null) {
         return;
      }

      if (this.licenseInfo.getLicenseType().isSubscription()) {
         return;
      }

      Instant supportEnd = this.licenseInfo.requireSubscriptionEnd();
      // The end must be strictly after the release date; an equal instant fails the check.
      if (supportEnd.isAfter(this.releaseDate)) {
         return;
      }

      String lastEligibleVersion = null;
      // The message gives both dates in TimeCodec.DATE_FORMAT and is thrown with the license
      // attached.
      String message = "Your license's support period has ended on " + TimeCodec.DATE_FORMAT.format(supportEnd) + ".\n\n" +
         (lastEligibleVersion != null ? "The latest version you may use without purchasing an upgrade is " + lastEligibleVersion + ".\n\n" : "") +
         "To use Acme Observer 2021.6 released on " + TimeCodec.DATE_FORMAT.format(this.releaseDate) + "\n" +
         "you have to purchase an upgrade.";
      throw new LicenseLoadException(message, this.licenseInfo);
   }

   public void setReleaseDate(@NotNull Instant date) {
      if (date == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         this.releaseDate = date;
      }
   }
}
