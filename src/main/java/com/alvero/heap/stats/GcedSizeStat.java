/*
 * Reports the shallow size of created objects that were collected or are no longer strongly held.
 * It mirrors GcedObjectsStat but reads size data.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.collections.primitive.IntLongMap;

import org.jetbrains.annotations.NotNull;

/**
 * Size of objects created in method call(s) that actually were collected, or are weakly/softly reachable,
 * unreachable, or pending finalization.
 */
public final class GcedSizeStat extends AbstractAllocationStats {
  public static final String NAME = "GCed Size";

  public GcedSizeStat(HeapSnapshot memPart, long[] results, IntKeyedMap<IntLongMap> threadMetrics) {
    super(memPart, results, threadMetrics);
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * This reads the snapshot's retained "other" value at frame 0 as the total size; the stat's
   * results array is not used.
   */
  public static long totalSize(@NotNull HeapSnapshot memPart) {
    return memPart.getRetainedOther(0);
  }

  public static String describe() {
    return "Shallow size of objects created in the selected method call and its subcalls, which:\n" + GcedObjectsStat.COLLECTED_DESCRIPTION;
  }

  @Override
  @NotNull
  public String getDescription() {
    return describe();
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  /**
   * A new own-value node is made on every call, and it borrows the collected-objects text from
   * GcedObjectsStat.
   */
  public OwnWeightNode getOwnStat() {
    return new OwnWeightNode(memPart.getDatabase(), this, getName() + " (Own)",
        "Shallow size of objects created directly in the selected method (not in subcalls!), which:\n" + GcedObjectsStat.COLLECTED_DESCRIPTION);
  }
}
