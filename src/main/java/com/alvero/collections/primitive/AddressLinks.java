package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Map from long keys to long values (an address to the address it links to), open addressing. A missing key reads as 0.
 */
public class AddressLinks extends LongHash {
  private long[] values;

  public AddressLinks() {
    super(DEFAULT_EXPECTED, DEFAULT_LOAD_FACTOR);
    values = new long[n + 1];
  }

  public long get(long key) {
    final int slot = slot(key);
    return slot < 0 ? 0 : values[slot];
  }

  /** Returns the previous value, or 0. */
  public long put(long key, long value) {
    final int slot = insert(key);
    final long old = values[slot];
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
