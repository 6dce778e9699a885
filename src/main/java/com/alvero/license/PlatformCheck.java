/*
 * Rejects running on a platform that needs advanced support the license lacks. run asks
 * LicenseManager whether the effective platform needs it and, if so, throws with a message naming
 * that platform. The platform defaults to the current agent platform's id and can be overridden
 * with setPlatform; passing null restores the default.
 */
package com.alvero.license;

import com.alvero.agent.AgentPaths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlatformCheck implements LicenseAction {
   @NotNull
   private final License2 license;
   @Nullable
   private String platform;

   public PlatformCheck(@NotNull License2 license) {
      if (license == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         this.license = license;
      }
   }

   @Override
   public void run() throws UnsupportedPlatformException2 {
      boolean requiresAdvanced = LicenseManager.requiresAdvancedSupport(this.license, this.getPlatform());
      if (requiresAdvanced) {
         String message = LicenseManager.advancedSupportMessage("To run Acme Observer on", this.getPlatform());
         throw new UnsupportedPlatformException2(message);
      }
   }

   @NotNull
   public String getPlatform() {
      String effectivePlatform = this.platform != null ? this.platform : AgentPaths.getCurrentPlatform().getPlatformId();
      if (effectivePlatform == null) {
         throw new IllegalStateException("Method must not return null");
      } else {
         return effectivePlatform;
      }
   }

   public void setPlatform(@Nullable String platform) {
      this.platform = platform;
   }
}
