/*
 * Counts objects created in a method call and its subcalls that were collected or are no longer
 * strongly held. It also offers helpers that read snapshot totals and a shared block of text used
 * by the other GCed stats.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.collections.primitive.IntLongMap;

import org.jetbrains.annotations.NotNull;

/**
 * Number of objects created in method call(s) that were actually collected by GC,
 * or are weakly/softly reachable, unreachable, or pending finalization.
 */
public final class GcedObjectsStat extends AbstractAllocationStats {
  public static final String NAME = "GCed Objects";

  public GcedObjectsStat(HeapSnapshot memPart, long[] results, IntKeyedMap<IntLongMap> threadMetrics) {
    super(memPart, results, threadMetrics);
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * This reads the snapshot's retained count for the frame, not this stat's own results array.
   */
  public static long countAt(@NotNull HeapSnapshot memPart, int frame) {
    return memPart.getRetainedCount(frame);
  }

  /**
   * Frame 0 holds the total for the whole snapshot.
   */
  public static long totalCount(@NotNull HeapSnapshot memPart) {
    return countAt(memPart, 0);
  }

  /**
   * The AvgGcedSize, GcedObjectsPerSec and GcedSize descriptions all end with this text, so a
   * change here changes all of them.
   */
  final static String COLLECTED_DESCRIPTION = "• Were actually collected by garbage collector...\n" +
      "• ...OR are weakly/softly reachable, unreachable, or pending finalization";

  public static String describe() {
    return "Number of objects created in the selected method call and its subcalls, which:\n"
        + COLLECTED_DESCRIPTION;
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
   * Each call builds a new OwnWeightNode over this stat, and its name gets the suffix " (Own)".
   */
  public OwnWeightNode getOwnStat() {
    return new OwnWeightNode(memPart.getDatabase(), this, getName() + " (Own)",
        "Number of objects created directly in the selected method (not in its subcalls!), which:\n"
            + COLLECTED_DESCRIPTION);
  }

}
