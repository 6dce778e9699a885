/*
 * Identifies a grouping node by its slot index in a snapshot and flags exclusion.
 */
package com.alvero.ak.dominator;

import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public interface RetainedNode {
  int index(@NotNull HeapSnapshot snapshot);

  boolean isExcluded();

}
