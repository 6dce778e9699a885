package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

/**
 * Set of longs (addresses, ids), open addressing without boxing.
 */
public class AddressSet extends LongHash {
  /** Visits one value; returning false stops the visit. */
  public interface AddressFilter {
    boolean matches(long address);
  }

  public AddressSet() {
    super(DEFAULT_EXPECTED, DEFAULT_LOAD_FACTOR);
  }

  /** Returns true if the value was not in the set. */
  public boolean add(long value) {
    final int before = size;
    insert(value);
    return size != before;
  }

  public boolean contains(long value) {
    return slot(value) >= 0;
  }

  /** Visits the values until the filter returns false; returns false if it stopped early. */
  public boolean forEach(@NotNull AddressFilter filter) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!filter.matches(keyAt(s))) return false;
    }
    return true;
  }

  @Override
  void relocate(int[] pos, int length) {
  }

  @Override
  void clearValues() {
  }
}
