/*
 * Static checks on license text: whether an answer means yes, whether a key is well formed, and
 * whether cached license data should be refreshed.
 */
package com.alvero.license;

import com.alvero.util.PatternUtil;
import com.alvero.util.StringUtils;
import com.alvero.util.TimeCodec;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;

public final class LicenseUtils {
  public static boolean isYesResponse(@NotNull String text) {
    return text.startsWith("Y");
  }

  /**
   * Accepts up to 128 letters, digits, hyphens and dots, optionally followed by one colon and a
   * number. For example, "abc-1.2:80" passes and "a::1" fails, while "abc:" passes because
   * String.split drops trailing empty strings.
   */
  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public static boolean isValidKey(@NotNull String text) {
    if (text.isEmpty()) {
      return false;
    }
    int n = 128;
    if (text.length() > n) {
      return false;
    }
    String[] fragments = text.split(":");
    if (fragments.length > 2) {
      return false;
    }
    if (fragments.length == 2) {
      if (!StringUtils.isNumber(fragments[1])) {
        return false;
      }
    }
    n = 0;
    String keyPart = fragments[n];
    // These are the same prefixes that maskKey and isYesResponse look for.
    if ((keyPart.startsWith("AM")) || (keyPart.startsWith("Y"))) {
      return false;
    }
    if (!PatternUtil.compileRegex("[a-zA-Z0-9\\-\\.]+").reset(keyPart).matches()) {
      return false;
    }
    return true;
  }

  /**
   * True once the cache has expired, or when the subscription ends more than 60 days from now; for
   * example, 90 days left gives true and 30 gives false.
   */
  public static boolean needsRefresh(@NotNull Instant subscriptionExpiration, @NotNull Instant cacheExpiration) {
    Instant now = TimeCodec.now();
    if (cacheExpiration.isBefore(now)) {
      return true;
    }
    int daysBeforeExpired = TimeCodec.toDays(subscriptionExpiration.toEpochMilli() - now.toEpochMilli());
    return daysBeforeExpired > 60;
  }
}
