package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * Growing list of ints without boxing.
 */
public class IntList {
  /** Shared empty list, for reading only. */
  public static final IntList EMPTY = new IntList(0);

  private int[] data;
  private int size;

  public IntList() {
    this(10);
  }

  public IntList(int capacity) {
    data = new int[capacity];
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public int get(int index) {
    if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
    return data[index];
  }

  public void set(int index, int value) {
    if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
    data[index] = value;
  }

  public boolean contains(int value) {
    for (int i = 0; i < size; i++) {
      if (data[i] == value) return true;
    }
    return false;
  }

  public void add(int value) {
    if (size == data.length) grow(size + 1);
    data[size++] = value;
  }

  public void addAll(@NotNull int[] values) {
    if (size + values.length > data.length) grow(size + values.length);
    System.arraycopy(values, 0, data, size, values.length);
    size += values.length;
  }

  public void addAll(@NotNull IntList list) {
    if (size + list.size > data.length) grow(size + list.size);
    System.arraycopy(list.data, 0, data, size, list.size);
    size += list.size;
  }

  /** Removes the elements from fromIndex up to toIndex, exclusive. */
  public void removeRange(int fromIndex, int toIndex) {
    if (fromIndex < 0 || toIndex > size || fromIndex > toIndex) {
      throw new IndexOutOfBoundsException(fromIndex + ".." + toIndex + " of " + size);
    }
    System.arraycopy(data, toIndex, data, fromIndex, size - toIndex);
    size -= toIndex - fromIndex;
  }

  /** Cuts the list to newSize elements, or extends it with zeros. */
  public void setSize(int newSize) {
    if (newSize > data.length) grow(newSize);
    if (newSize > size) Arrays.fill(data, size, newSize, 0);
    size = newSize;
  }

  public void clear() {
    size = 0;
  }

  /** The backing array; its first size() elements are the list. */
  @NotNull
  public int[] buffer() {
    return data;
  }

  @NotNull
  public int[] toArray() {
    return Arrays.copyOf(data, size);
  }

  /** Visits the elements in order until the procedure returns false; returns false if it stopped early. */
  public boolean forEach(@NotNull IntProcedure procedure) {
    for (int i = 0; i < size; i++) {
      if (!procedure.execute(data[i])) return false;
    }
    return true;
  }

  private void grow(int minCapacity) {
    data = Arrays.copyOf(data, Math.max(minCapacity, Math.max(16, data.length + (data.length >> 1))));
  }
}
