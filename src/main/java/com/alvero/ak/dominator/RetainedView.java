/*
 * Pairs a marked object set with its total retained size, computed once in the constructor, and
 * builds on first request a DominatorIndex over its largest members. getIndex marks the top
 * OutgoingRefsView.maxObjectsToShow + 1 members by raw retained size as roots and caches the
 * result for later calls.
 */
package com.alvero.ak.dominator;

import com.alvero.ak.heapview.OutgoingRefsView;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.BitMarkerIterator;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class RetainedView {
  @NotNull private final HeapSnapshot memory;
  @NotNull private final ObjectNode snapshot;

  private final long totalRetained;
  private DominatorIndex index;

  public RetainedView(@NotNull HeapSnapshot memory, @NotNull ObjectNode snapshot) {
    this.memory = memory;
    this.snapshot = snapshot;
    totalRetained = memory.getSizeCalculator().sizeOfSet(snapshot);
  }

  @NotNull
  public ObjectNode getSnapshot() {
    ObjectNode objectNode = snapshot;
    if (objectNode == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return objectNode;
  }

  private List<RetainedTopList.IndexedEntry> topEntries() {
    RetainedTopList topList = new RetainedTopList(OutgoingRefsView.maxObjectsToShow + 1);

    BitMarkerIterator iterator = snapshot.iterator();
    while (iterator.advance()) {
      final int index = iterator.getMyValue();
      // A size equal to the tail of a full list is refused, so among ties the earlier index stays.
      long retainedSize = memory.getRetainedSizeRaw(index);
      topList.offer(index, retainedSize);
    }
    return topList.getEntries();
  }

  public DominatorIndex getIndex() {
    if (index == null) {
      ObjectNode roots = memory.acquireMarker();
      for (RetainedTopList.IndexedEntry entry : topEntries()) {
        roots.mark(entry.index);
      }
      // Dominated roots get unmarked in roots' parent and mapped under the nearest root above
      // them.
      index = new DominatorIndex(roots, memory);
    }
    return index;
  }

  public long getTotalRetained() {
    return totalRetained;
  }
}
