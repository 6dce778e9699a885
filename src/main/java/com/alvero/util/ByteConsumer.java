package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * Receives bytes read in chunks, such as the elements of an array being loaded.
 */
public interface ByteConsumer {
  /**
   * The bytes from from (inclusive) to to (exclusive).
   */
  void accept(@NotNull byte[] bytes, int from, int to);

  default void accept(@NotNull final byte[] bytes, final int length) {
    accept(bytes, 0, length);
  }
}
