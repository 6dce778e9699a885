package com.alvero.snapshot2;

/**
 * Walks the keys of a table's rows; call hasNext before each nextRow.
 */
public interface RowIterator {
  boolean hasNext();

  int nextRow();
}
