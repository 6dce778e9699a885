/*
 * Returns the snapshot's node set for a fixed ReachabilityLevel key through getNodesOfKind, with
 * no further filtering. Null is rejected for the key at construction and for the snapshot at
 * evaluation.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReachabilityLevel;

import org.jetbrains.annotations.NotNull;

public final class KeyLookupFilter extends Filter {
  @NotNull
  private final ReachabilityLevel key;

  public KeyLookupFilter(@NotNull ReachabilityLevel key) {
    if (key == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.key = key;
  }

  @Override // com.alvero.i.b.query.Filter
  public ObjectNode evaluate(@NotNull HeapSnapshot heapSnapshot) {
    if (heapSnapshot == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return heapSnapshot.getNodesOfKind(this.key);
  }
}
