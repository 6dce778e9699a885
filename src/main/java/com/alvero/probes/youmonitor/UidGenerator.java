/*
 * Makes random hex identifiers from one shared SecureRandom.
 */
package com.alvero.probes.youmonitor;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

public final class UidGenerator {
  private static final SecureRandom ourRandom = new SecureRandom();

  private UidGenerator() {
  }

  /**
   * 32 random hex digits.
   */
  @NotNull
  public static String generateRandomString() {
    StringBuilder sb = new StringBuilder(32);
    for (int i = 0; i < 4; i++) {
      // %08x pads with zeros and prints negative ints as unsigned, so each pass adds exactly 8
      // digits: 4 × 8 = 32.
      sb.append(String.format("%08x", ourRandom.nextInt()));
    }
    return sb.toString();
  }
}
