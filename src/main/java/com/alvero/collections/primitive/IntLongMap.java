package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * Map from int keys to long values, open addressing. A missing key reads as 0.
 */
public class IntLongMap extends IntHash {
  private long[] values;

  public IntLongMap() {
    this(DEFAULT_EXPECTED, DEFAULT_LOAD_FACTOR);
  }

  public IntLongMap(int expected) {
    this(expected, DEFAULT_LOAD_FACTOR);
  }

  public IntLongMap(int expected, float loadFactor) {
    super(expected, loadFactor);
    values = new long[n + 1];
  }

  public long get(int key) {
    final int slot = slot(key);
    return slot < 0 ? 0 : values[slot];
  }

  /** Returns the previous value, or 0. */
  public long put(int key, long value) {
    final int slot = insert(key);
    final long old = values[slot];
    values[slot] = value;
    return old;
  }

  /** Adds delta to the value of the key (0 when missing) and returns the sum. */
  public long add(int key, long delta) {
    final int slot = insert(key);
    return values[slot] += delta;
  }

  /** Stores the value and returns it. */
  public long setAndGet(int key, long value) {
    final int slot = insert(key);
    values[slot] = value;
    return value;
  }

  /** Returns the removed value, or 0. */
  public long remove(int key) {
    final int slot = slot(key);
    if (slot < 0) return 0;
    final long old = values[slot];
    removeAt(slot);
    return old;
  }

  /** Visits the entries until the procedure returns false; returns false if it stopped early. */
  public boolean forEach(@NotNull IntLongProcedure procedure) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!procedure.execute(keyAt(s), values[s])) return false;
    }
    return true;
  }

  @Override
  void relocate(int[] pos, int length) {
    values = relocated(values, pos, length);
  }

  @Override
  void move(int from, int to) {
    values[to] = values[from];
  }

  @Override
  void clearSlot(int slot) {
    values[slot] = 0;
  }

  @Override
  void clearValues() {
    Arrays.fill(values, (long) 0);
  }
}
