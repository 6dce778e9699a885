/*
 * Reports the number of objects created in a method call and its subcalls that still exist. The
 * per-frame values and the optional per-thread values are passed in and handled by
 * AbstractAllocationStats.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntLongMap;

import org.jetbrains.annotations.NotNull;

public final class ExistingObjectsStat extends AbstractAllocationStats {
  public static final String NAME = "Existing Objects";

  /**
   * StatsBundle passes a null thread map when threads are not tracked.
   */
  public ExistingObjectsStat(HeapSnapshot memPart, long[] results, IntKeyedMap<IntLongMap> threadMetrics) {
    super(memPart, results, threadMetrics);
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

    @Override
    @NotNull
    public final String getDescription() {
        return "Number of existing objects that were created in the selected method call and its subcalls";
    }

  /**
   * The flag is fixed at true for this stat, whatever data it holds.
   */
  @Override
  public final boolean isStatic() {
    return true;
  }
}
