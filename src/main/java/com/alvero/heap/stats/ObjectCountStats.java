/*
 * Object-count metric that reads per-frame counts through the base class and offers an own-only
 * variant.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntLongMap;

import org.jetbrains.annotations.NotNull;

public final class ObjectCountStats extends AbstractAllocationStats {
  public ObjectCountStats(HeapSnapshot memPart, long[] values, IntKeyedMap<IntLongMap> classValues) {
    super(memPart, values, classValues);
  }

  @NotNull @Override public String getName() {
    return "Objects";
  }

  @Override
  @NotNull
  public final String getDescription() {
    return "Number of existing objects that were created in the selected method call and its subcalls";
  }

  @Override
  public final boolean isStatic() {
    return true;
  }

  /**
   * Each call creates a new node over this metric and the snapshot database, named "Objects
   * (Own)".
   */
  public final OwnWeightNode createOwnStats() {
    return new OwnWeightNode(memPart.getDatabase(), this, getName() + " (Own)", "Number of existing objects that were created directly in the selected method. Objects created in subcalls are not included.");
  }
}
