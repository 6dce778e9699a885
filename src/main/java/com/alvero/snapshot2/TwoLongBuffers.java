/*
 * Keeps two long arrays indexed in step that grow on demand; addSample adds to the stored values
 * and set overwrites them, and a read past the highest written index gives 0.
 */
package com.alvero.snapshot2;

import java.util.Arrays;

/**
 * Two parallel long values per index (time and count of a call-tree row); unset indices read 0.
 */
public class TwoLongBuffers {
  private long[] first = new long[16];
  private long[] second = new long[16];
  private int size;

  private void ensureCapacity(int index) {
    if (index >= first.length) {
      // The new length is the larger of index plus one and double the old length: from 16, index
      // 40 gives 41 and index 20 gives 32.
      int newLength = Math.max(index + 1, first.length * 2);
      first = Arrays.copyOf(first, newLength);
      second = Arrays.copyOf(second, newLength);
    }
    // size stays one past the highest index ever written and only clear lowers it.
    if (index >= size) {
      size = index + 1;
    }
  }

  /**
   * Adds to the values at index.
   */
  public void addSample(int index, long firstValue, long secondValue) {
    ensureCapacity(index);
    first[index] += firstValue;
    second[index] += secondValue;
  }

  public void set(int index, long firstValue, long secondValue) {
    ensureCapacity(index);
    first[index] = firstValue;
    second[index] = secondValue;
  }

  public int size() {
    return size;
  }

  public boolean isNotEmpty() {
    return size > 0;
  }

  public long firstValueAt(int index) {
    return index < size ? first[index] : 0;
  }

  public long secondValueAt(int index) {
    return index < size ? second[index] : 0;
  }

  public void clear() {
    Arrays.fill(first, 0);
    Arrays.fill(second, 0);
    size = 0;
  }
}
