/*
 * Forward-only reader over an IntList, starting at position 0. next does not check hasNext, so
 * calling it past the end passes an out-of-range position to IntList.get.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntList;

import org.jetbrains.annotations.NotNull;

public final class IndexCursor {
  @NotNull
  private final IntList indices;
  private int position;

  IndexCursor(@NotNull IntList indices) {
    this.indices = indices;
    position = 0;
  }

  public boolean hasNext() {
    return position < indices.size();
  }

  public int next() {
    return indices.get(position++);
  }
}
