/*
 * License manager with no user interaction: requestLicense selects and installs a license on the
 * calling thread and completes the future with true.
 */
package com.alvero.license;

import com.alvero.component.DisposableRegistry;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class OfflineActivator extends LicenseManager2 {
   public OfflineActivator(@NotNull File licenseFile, @NotNull DisposableRegistry disposables) {
      super(licenseFile, disposables);
      if (licenseFile == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (disposables == null) {
         throw new IllegalArgumentException("Parameter 2 must not be null");
      }
   }

   @Override
   protected void requestLicense(@NotNull CompletableFuture<Boolean> future) {
      if (future == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         try {
            License license = this.selectLicense();
            this.setLicense(license);
            future.complete(true);
         } catch (LicenseException e) {
            // A selection failure is rethrown unchecked, so the future is left uncompleted and the
            // caller gets the exception instead of an activation wizard.
            throw new RuntimeException(e);
         }
      }
   }
}
