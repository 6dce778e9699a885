package com.alvero.heap.stats.collections;

/**
 * An entry walk written as advance.
 */
public abstract class KeyValueCursor implements KeyValueIterator {
  public abstract boolean advance();

  @Override
  public final boolean moveNext() {
    return advance();
  }
}
