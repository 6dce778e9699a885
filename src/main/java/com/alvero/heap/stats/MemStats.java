package com.alvero.heap.stats;

import org.jetbrains.annotations.NotNull;

/**
 * Totals of a loaded heap snapshot: objects and shallow sizes, all and strongly reachable.
 */
public final class MemStats {
  private final int objectCount;
  private final long shallowSize;
  private final int strongCount;
  private final long strongSize;

  MemStats(@NotNull HeapSnapshot snapshot) {
    int count = 0;
    long size = 0;
    int strong = 0;
    long strongBytes = 0;
    ObjectNode strongSet = snapshot.getStrongSet();
    for (int id = 1; id < snapshot.getObjectCount(); id++) {
      long shallow = snapshot.getShallowSizeRaw(id);
      count++;
      size += shallow;
      if (strongSet.isSet(id)) {
        strong++;
        strongBytes += shallow;
      }
    }
    objectCount = count;
    shallowSize = size;
    strongCount = strong;
    strongSize = strongBytes;
  }

  public int getObjectCount() {
    return objectCount;
  }

  public long getShallowSize() {
    return shallowSize;
  }

  public int getStrongCount() {
    return strongCount;
  }

  public long getStrongSize() {
    return strongSize;
  }
}
