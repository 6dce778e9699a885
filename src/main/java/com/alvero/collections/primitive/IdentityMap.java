package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Map from objects (by equals) to int values such as ids, indexes or counts, without boxing the
 * values. A missing key reads as 0.
 */
public class IdentityMap<K> extends ObjectHash<K> {
  private int[] values = new int[keys.length];

  public int get(@NotNull K key) {
    final int slot = slot(key);
    return slot < 0 ? 0 : values[slot];
  }

  /** Returns the previous value, or 0. */
  public int put(@NotNull K key, int value) {
    final int slot = insert(key);
    final int old = values[slot];
    values[slot] = value;
    return old;
  }

  /** Adds delta to the value of the key (0 when missing) and returns the sum. */
  public int add(@NotNull K key, int delta) {
    final int slot = insert(key);
    return values[slot] += delta;
  }

  public boolean containsKey(@NotNull K key) {
    return slot(key) >= 0;
  }

  /** Visits the entries until the visitor returns false; returns false if it stopped early. */
  @SuppressWarnings("unchecked")
  public boolean forEachEntry(@NotNull ObjectIntVisitor<? super K> visitor) {
    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null && !visitor.execute((K) keys[i], values[i])) return false;
    }
    return true;
  }

  /** Visits the keys until the visitor returns false; returns false if it stopped early. */
  @SuppressWarnings("unchecked")
  public boolean forEachUntil(@NotNull Predicate<? super K> visitor) {
    for (Object key : keys) {
      if (key != null && !visitor.test((K) key)) return false;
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
