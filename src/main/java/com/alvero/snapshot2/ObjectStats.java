package com.alvero.snapshot2;

/**
 * Six counters of one record, filled in by the reader; callers give each field its meaning.
 */
public class ObjectStats {
  public int allocations;
  public int allocatedBytes;
  public int maxDepth;
  public int depth;
  public long timestamp;
  public long myCount;
}
