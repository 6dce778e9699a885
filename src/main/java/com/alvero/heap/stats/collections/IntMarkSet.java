package com.alvero.heap.stats.collections;

/**
 * Walks the records of a collection: moveNext advances, currentId is the record it stands on.
 */
public interface IntMarkSet {
  boolean moveNext();

  int currentId();
}
