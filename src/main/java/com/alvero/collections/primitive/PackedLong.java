package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * Map from objects (by equals) to long values such as sizes, counts or addresses, without boxing
 * the values. A missing key reads as 0.
 */
public class PackedLong<K> extends ObjectHash<K> {
  private long[] values = new long[keys.length];

  public long getLong(@NotNull K key) {
    final int slot = slot(key);
    return slot < 0 ? 0 : values[slot];
  }

  /** Returns the previous value, or 0. */
  public long put(@NotNull K key, long value) {
    final int slot = insert(key);
    final long old = values[slot];
    values[slot] = value;
    return old;
  }

  /** Adds delta to the value of the key (0 when missing) and returns the sum. */
  public long add(@NotNull K key, long delta) {
    final int slot = insert(key);
    return values[slot] += delta;
  }

  /** Visits the entries until the procedure returns false; returns false if it stopped early. */
  @SuppressWarnings("unchecked")
  public boolean forEachEntry(@NotNull ObjectLongProcedure<? super K> procedure) {
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null && !procedure.execute((K) keys[i], values[i])) return false;
    }
    return true;
  }

  @Override
  void relocate(int[] pos, int length) {
    values = OpenHash.relocated(values, pos, length);
  }

  @Override
  void clearValues() {
    Arrays.fill(values, 0);
  }
}
