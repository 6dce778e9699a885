package com.alvero.util;

/**
 * An IndexedTable whose records occupy a window of indices, from the first present one to size().
 */
public class RecordArray<T> extends IndexedTable<T> {
  public int getMinIndex() {
    int limit = size();
    for (int i = 0; i < limit; i++) {
      if (get(i) != null) return i;
    }
    return limit;
  }

  public int getLimit() {
    return size();
  }

  public int getStartIndex() {
    return getMinIndex();
  }

  public int getEndIndex() {
    return size();
  }
}
