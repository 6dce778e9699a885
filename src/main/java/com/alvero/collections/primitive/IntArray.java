package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Int array indexed directly that grows to fit the highest index set. An index never set reads
 * as 0.
 */
public class IntArray {
  private int[] data;
  private int size;

  public IntArray(int capacity) {
    data = new int[Math.max(capacity, 1)];
  }

  /** One past the highest index set or made room for. */
  public int size() {
    return size;
  }

  public int get(int index) {
    return index < size ? data[index] : 0;
  }

  public void set(int index, int value) {
    ensureCapacity(index);
    data[index] = value;
  }

  /** Makes room for the index. */
  public void ensureCapacity(int index) {
    if (index >= data.length) {
      data = Arrays.copyOf(data, Math.max(index + 1, data.length + (data.length >> 1)));
    }
    if (index >= size) size = index + 1;
  }

  public void clear() {
    Arrays.fill(data, 0, size, 0);
    size = 0;
  }
}
