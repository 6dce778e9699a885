package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

/**
 * Hashing and equality of the keys of a HashingMap, for keys whose own equals does not fit, such
 * as arrays.
 */
public interface KeyStrategy<K> {
  int hashOf(@NotNull K key);

  boolean sameKeys(@NotNull K a, @NotNull K b);
}
