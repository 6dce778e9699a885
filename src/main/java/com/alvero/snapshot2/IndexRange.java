package com.alvero.snapshot2;

/**
 * Two ints of one record; a code point keeps its method id in startIndex and its line in endIndex.
 */
public class IndexRange {
  public int startIndex;
  public int endIndex;
}
