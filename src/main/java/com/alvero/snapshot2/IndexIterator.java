/*
 * Forward iteration over int indices: hasNext reports whether nextIndex has more.
 */
package com.alvero.snapshot2;

public interface IndexIterator {
  public boolean hasNext();
  public int nextIndex();
}
