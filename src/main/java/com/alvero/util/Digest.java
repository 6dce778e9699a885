package com.alvero.util;

import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

/**
 * CRC-32 of the bytes fed since the last reset, used to tell apart object contents.
 */
public final class Digest implements ByteConsumer {
  private final CRC32 crc = new CRC32();

  public void reset() {
    crc.reset();
  }

  /**
   * Adds the bytes from from (inclusive) to to (exclusive).
   */
  public void update(@NotNull final byte[] bytes, final int from, final int to) {
    crc.update(bytes, from, to - from);
  }

  @Override
  public void accept(@NotNull final byte[] bytes, final int from, final int to) {
    update(bytes, from, to);
  }

  public int value() {
    return (int)crc.getValue();
  }
}
