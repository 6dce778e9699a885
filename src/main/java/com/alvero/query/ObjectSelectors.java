package com.alvero.query;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heapsnapshot.SnapshotNodes;
import com.alvero.snapshot2.BitMarkerIterator;

import org.jetbrains.annotations.NotNull;

/**
 * Selections of heap objects by what they are.
 */
public final class ObjectSelectors {
  private ObjectSelectors() {
  }

  /**
   * The objects of the set that the snapshot's external node index lists under the class name;
   * empty when the snapshot has no such index.
   */
  @NotNull
  public static ObjectNode selectNodesByName(@NotNull ObjectNode set, @NotNull String className) {
    HeapSnapshot heap = set.getMemPart();
    ObjectNode result = heap.acquireMarker();
    SnapshotNodes nodes = heap.externalIndex;
    if (nodes == null) return result;
    BitMarkerIterator it = set.iterator();
    while (it.advance()) {
      int index = it.getMyValue();
      if (nodes.containsNode(index) && className.equals(nodes.getClassName(index))) result.mark(index);
    }
    return result;
  }
}
