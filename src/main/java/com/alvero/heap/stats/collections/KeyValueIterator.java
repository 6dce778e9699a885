package com.alvero.heap.stats.collections;

/**
 * Walks the entries of a keyed collection. getKey and getValue are read after a true moveNext.
 */
public interface KeyValueIterator extends IntMarkSet {
  int getKey();

  int getValue();
}
