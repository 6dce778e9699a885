package com.alvero.util;

import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * Turns password bytes into text that can be stored with the other settings, and back. Base64:
 * this keeps the password out of sight, it does not protect it.
 */
public final class PasswordCodec {
  private PasswordCodec() {
  }

  @NotNull
  public static String encode(@NotNull final byte[] password) {
    return Base64.getEncoder().encodeToString(password);
  }

  @NotNull
  public static byte[] decode(@NotNull final String encoded) {
    return Base64.getDecoder().decode(encoded);
  }
}
