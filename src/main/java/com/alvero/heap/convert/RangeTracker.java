/*
 * Calls trigger at most once: the first time a position falls strictly inside the last range
 * recorded by updateRange, after which tracking turns off. For example, position 100 with
 * byteLength 2 records the open range (100, 132).
 */
package com.alvero.heap.convert;

public abstract class RangeTracker {
  boolean enabled;
  long rangeStart = 0;
  long rangeEnd = 0;

  public RangeTracker(boolean enabled) {
    this.enabled = enabled;
  }

  protected abstract void trigger();

  void checkRange(long position) {
    if (!enabled) {
      return;
    }

    if (position > rangeStart && position < rangeEnd) {
      trigger();
      enabled = false;
    }
  }

  void updateRange(long position, long byteLength) {
    if (!enabled) {
      return;
    }

    if (position > rangeStart && position < rangeEnd) {
      trigger();
      enabled = false;
    } else {
      rangeStart = position;
      rangeEnd = position + 16L + byteLength * 8L;
    }
  }
}
