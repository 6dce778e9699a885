/*
 * Rejects a license bound to another machine: run passes the license's host id to the native
 * matcher and throws HostMismatchException when no match is reported.
 */
package com.alvero.license;

import com.alvero.Natives;

import org.jetbrains.annotations.NotNull;

public final class HostIdCheck implements LicenseAction {
   @NotNull
   private final License licenseInfo;

   public HostIdCheck(@NotNull License info) {
      if (info == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         this.licenseInfo = info;
      }
   }

   @Override
   public void run() throws HostMismatchException {
      boolean sameHost = Natives.matchHostId(this.licenseInfo.getHostId(), false);
      if (!sameHost) {
         throw new HostMismatchException("License is not valid for this machine");
      }
   }
}
