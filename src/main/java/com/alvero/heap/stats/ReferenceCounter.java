/*
 * Works on references between the reachable objects of a heap snapshot. The constructor counts the
 * incoming references of each object, and markReferences unmarks every referenced object from a
 * set.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.ui.ProgressMonitor;

import org.jetbrains.annotations.NotNull;

final class ReferenceCounter {
  final int[] referenceCounts;

  ReferenceCounter(@NotNull HeapSnapshot memPart) {
    if (memPart == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    ObjectNode objectSet = memPart.getReachableSetAll();
    // The array is sized by the reachable set's capacity so that object keys index it directly,
    // and a reference value of 0 means no target.
    referenceCounts = new int[objectSet.getCapacity()];
    for (ProgressMonitor.NodeIterator iterator = ProgressMonitor.getInstance().iterate(objectSet); iterator.hasNext();) {
      int key = iterator.next();
      int refCount = memPart.getRefCount(key);
      for (int i = 0; i < refCount; i++) {
        int refKey = memPart.referenceAt(key, i);
        if (refKey != 0) {
          // Each reference slot is counted, so an object referenced twice from one holder gets 2.
          referenceCounts[refKey]++;
        }
      }
    }
  }

  /**
   * Leaves marked in root only those objects that no reachable object references.
   */
  static void markReferences(@NotNull ObjectNode root) {
    if (root == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    HeapSnapshot memPart = root.getMemPart();
    BitMarkerIterator iterator = memPart.getReachableSetAll().iterator();
    while (iterator.advance()) {
      int key = iterator.getMyValue();
      int refCount = memPart.getRefCount(key);
      for (int j = 0; j < refCount; j++) {
        int refKey = memPart.referenceAt(key, j);
        if (refKey != 0) {
          root.unmark(refKey);
        }
      }
    }
  }
}
