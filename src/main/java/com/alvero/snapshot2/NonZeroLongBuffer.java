package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntLongProcedure;

import java.util.Arrays;

/**
 * Long values by int index, where 0 means absent. forEach visits the non-zero entries in index
 * order.
 */
public class NonZeroLongBuffer {
  private long[] values;

  public NonZeroLongBuffer() {
    this(16);
  }

  public NonZeroLongBuffer(int capacity) {
    values = new long[Math.max(capacity, 1)];
  }

  public long get(int index) {
    return index >= 0 && index < values.length ? values[index] : 0;
  }

  public void set(int index, long value) {
    if (index >= values.length) {
      values = Arrays.copyOf(values, Math.max(index + 1, values.length * 2));
    }
    values[index] = value;
  }

  public void add(int index, long value) {
    set(index, get(index) + value);
  }

  /**
   * The highest index holding a value, or 0 when there is none.
   */
  public int getLastIndex() {
    for (int i = values.length - 1; i > 0; i--) {
      if (values[i] != 0) return i;
    }
    return 0;
  }

  /**
   * The number of non-zero entries.
   */
  public int size() {
    int result = 0;
    for (long value : values) {
      if (value != 0) result++;
    }
    return result;
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public void clear() {
    Arrays.fill(values, 0);
  }

  /**
   * Stops when the procedure returns false.
   */
  public void forEach(IntLongProcedure procedure) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] != 0 && !procedure.execute(i, values[i])) {
        return;
      }
    }
  }
}
