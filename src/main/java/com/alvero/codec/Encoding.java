package com.alvero.codec;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Text to the bytes handed to the native side.
 */
public final class Encoding {
  @NotNull
  public static byte[] toBytes(@NotNull String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }
}
