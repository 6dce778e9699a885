package com.alvero.heap.stats.collections;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.i.b.a.FlowAnalysis;

import org.jetbrains.annotations.NotNull;

final class RecordArray {
  private RecordArray() {
  }

  /**
   * True for no object, or a collection whose size is known to be 0.
   */
  static boolean isEmpty(@NotNull HeapSnapshot snapshot, int instanceId) {
    if (instanceId == 0) {
      return true;
    }
    FlowAnalysis flow = snapshot.getClassInfoOf(instanceId).getFlowAnalysis();
    return flow != null && flow.sizeOf(snapshot, instanceId) == 0;
  }
}
