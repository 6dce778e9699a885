/*
 * Counts the snapshot's objects and sums their raw shallow sizes in one pass in the constructor;
 * the getters only return those fixed totals.
 */
package com.alvero.heap.stats;

import org.jetbrains.annotations.NotNull;

/**
 * Totals of a loaded heap snapshot: objects and shallow sizes.
 */
public final class MemStats {
  private final int objectCount;
  private final long shallowSize;

  MemStats(@NotNull HeapSnapshot snapshot) {
    int count = 0;
    long size = 0;
    // Ids start at 1 because 0 stands for no object.
    for (int id = 1; id < snapshot.getObjectCount(); id++) {
      long shallow = snapshot.getShallowSizeRaw(id);
      count++;
      size += shallow;
    }
    objectCount = count;
    shallowSize = size;
  }

  public int getObjectCount() {
    return objectCount;
  }

  public long getShallowSize() {
    return shallowSize;
  }
}
