package com.alvero.util;

import org.jetbrains.annotations.Nullable;

/**
 * A RecordList read by index, as by RecordIterator.
 */
public class IndexedTable<T> extends RecordList<T> {
  public IndexedTable() {
  }

  public IndexedTable(int capacity) {
    super(capacity);
  }

  @Nullable
  public T getIfPresent(int index) {
    return get(index);
  }
}
