package com.alvero.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records by int index, where an index may be empty. size() is one past the highest index ever
 * set; iteration visits the present records in index order.
 */
public class RecordList<T> implements Iterable<RecordEntry> {
  @NotNull
  private Object[] items;
  private int size;

  public RecordList() {
    this(16);
  }

  public RecordList(int capacity) {
    items = new Object[Math.max(capacity, 1)];
  }

  /**
   * The record, or null when the index is empty or out of range.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public T get(int index) {
    return index >= 0 && index < size ? (T) items[index] : null;
  }

  public synchronized void put(int index, @Nullable T value) {
    if (index < 0) throw new IndexOutOfBoundsException("index " + index);
    if (index >= items.length) {
      items = Arrays.copyOf(items, Math.max(index + 1, items.length * 2));
    }
    items[index] = value;
    if (index >= size) size = index + 1;
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    for (int i = 0; i < size; i++) {
      if (items[i] != null) return false;
    }
    return true;
  }

  public boolean hasData() {
    return !isEmpty();
  }

  public boolean hasRecords() {
    return !isEmpty();
  }

  public synchronized void clear() {
    Arrays.fill(items, null);
    size = 0;
  }

  @NotNull
  @Override
  public Iterator<RecordEntry> iterator() {
    return new Iterator<RecordEntry>() {
      private int next = advance(0);

      private int advance(int from) {
        int i = from;
        while (i < size && items[i] == null) i++;
        return i;
      }

      @Override
      public boolean hasNext() {
        return next < size;
      }

      @Override
      public RecordEntry next() {
        if (next >= size) throw new NoSuchElementException();
        RecordEntry entry = new RecordEntry(next, items[next]);
        next = advance(next + 1);
        return entry;
      }
    };
  }
}
