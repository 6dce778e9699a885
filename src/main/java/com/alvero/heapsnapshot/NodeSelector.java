/*
 * Narrows a marked set of ids to the snapshot nodes whose resolved class name equals className,
 * marking them in a fresh marker taken from the same HeapSnapshot. Ids below the snapshot's first
 * node id are skipped, because SnapshotNodes holds no class name for them.
 */
package com.alvero.heapsnapshot;

import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public class NodeSelector {
  @NotNull
  public static ObjectNode selectNodesByName(@NotNull ObjectNode np, @NotNull String className) {
    HeapSnapshot heap = np.getMemPart();
    ObjectNode answer = heap.acquireMarker();
    SnapshotNodes snapshotNodes = heap.externalIndex;
    if (snapshotNodes == null) Assertions.assertFail();

    BitMarkerIterator it = np.iterator();
    while (it.advance()) {
      int value = it.getMyValue();
      if (snapshotNodes.containsNode(value)) {
        String v2 = snapshotNodes.getClassName(value);
        if (className.equals(v2)) {
          answer.mark(value);
        }
      }
    }
    if (answer == null) throw new IllegalStateException("Method must not return null");
    return answer;
  }
}
