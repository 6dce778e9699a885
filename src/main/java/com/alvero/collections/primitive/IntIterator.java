package com.alvero.collections.primitive;

/**
 * Iterates over ints without boxing.
 */
public interface IntIterator {
  boolean hasNext();

  int next();
}
