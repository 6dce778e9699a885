/*
 * Object-keyed map that takes its hashing and key equality from the KeyStrategy given at
 * construction, so keys can match by rules other than equals. ObjectHash finds the slots, and each
 * value sits at the same index as its key.
 */
package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;

/**
 * Map whose keys are hashed and compared by a KeyStrategy. A missing key reads as null.
 */
public class HashingMap<K, V> extends ObjectHash<K> {
  @NotNull private final KeyStrategy<K> strategy;
  /**
   * This initializer runs after the superclass constructor, so the values array is sized to the
   * key table already built.
   */
  private Object[] values = new Object[keys.length];

  public HashingMap(@NotNull KeyStrategy<K> strategy) {
    this.strategy = strategy;
  }

  @Override
  int hashOf(K key) {
    return strategy.hashOf(key);
  }

  @Override
  boolean sameKeys(K a, K b) {
    return strategy.sameKeys(a, b);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public V get(@NotNull K key) {
    final int slot = slot(key);
    return slot < 0 ? null : (V) values[slot];
  }

  /** Returns the previous value, or null. */
  @Nullable
  @SuppressWarnings("unchecked")
  public V put(@NotNull K key, V value) {
    final int slot = insert(key);
    final V old = (V) values[slot];
    values[slot] = value;
    return old;
  }

  @Override
  void relocate(int[] pos, int length) {
    // Rehashing moves keys to new slots, and this reorders the values by the same positions so
    // each value stays with its key.
    values = OpenHash.relocated(values, pos, length);
  }

  @Override
  void clearValues() {
    Arrays.fill(values, null);
  }
}
