package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Map from long keys (addresses, packed ids) to int values, open addressing. A missing key reads as 0.
 */
public class CodePointTable extends LongHash {
  private int[] values;

  public CodePointTable() {
    super(DEFAULT_EXPECTED, DEFAULT_LOAD_FACTOR);
    values = new int[n + 1];
  }

  public int get(long key) {
    final int slot = slot(key);
    return slot < 0 ? 0 : values[slot];
  }

  /** Returns the previous value, or 0. */
  public int put(long key, int value) {
    final int slot = insert(key);
    final int old = values[slot];
    values[slot] = value;
    return old;
  }

  @Override
  void relocate(int[] pos, int length) {
    values = relocated(values, pos, length);
  }

  @Override
  void clearValues() {
    Arrays.fill(values, 0);
  }
}
