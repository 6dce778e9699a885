package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * Growing list of longs without boxing.
 */
public class LongList {
  /** Shared empty list, for reading only. */
  public static final LongList EMPTY = new LongList(0);

  private long[] data;
  private int size;

  public LongList() {
    this(10);
  }

  public LongList(int capacity) {
    data = new long[capacity];
  }

  public int size() {
    return size;
  }

  public long get(int index) {
    if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
    return data[index];
  }

  /** Sets the element at the index, first growing the list with zeros up to it if shorter. */
  public void set(int index, long value) {
    if (index >= size) {
      if (index >= data.length) grow(index + 1);
      Arrays.fill(data, size, index, 0L);
      size = index + 1;
    }
    data[index] = value;
  }

  /** Adds delta to the element at the index. */
  public void addTo(int index, long delta) {
    if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
    data[index] += delta;
  }

  public void add(long value) {
    if (size == data.length) grow(size + 1);
    data[size++] = value;
  }

  public void addAll(@NotNull LongList list) {
    if (size + list.size > data.length) grow(size + list.size);
    System.arraycopy(list.data, 0, data, size, list.size);
    size += list.size;
  }

  /** The index of the first element equal to the value, or -1. */
  public int indexOf(long value) {
    for (int i = 0; i < size; i++) {
      if (data[i] == value) return i;
    }
    return -1;
  }

  /** Sets the elements from fromIndex up to toIndex, exclusive, growing the list to toIndex if shorter. */
  public void fill(int fromIndex, int toIndex, long value) {
    if (toIndex > size) {
      if (toIndex > data.length) grow(toIndex);
      if (fromIndex > size) Arrays.fill(data, size, Math.min(fromIndex, toIndex), 0L);
      size = toIndex;
    }
    Arrays.fill(data, fromIndex, toIndex, value);
  }

  /** Removes the element at the index, moving the later ones down. */
  public void removeAt(int index) {
    if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
    System.arraycopy(data, index + 1, data, index, size - index - 1);
    size--;
  }

  public void clear() {
    size = 0;
  }

  /** The backing array; its first size() elements are the list. */
  @NotNull
  public long[] elements() {
    return data;
  }

  @NotNull
  public long[] toArray() {
    return Arrays.copyOf(data, size);
  }

  private void grow(int minCapacity) {
    data = Arrays.copyOf(data, Math.max(minCapacity, Math.max(16, data.length + (data.length >> 1))));
  }
}
