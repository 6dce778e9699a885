package com.alvero.heap.stats.flow;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.collections.IntMarkSet;
import com.alvero.i.b.a.FlowAnalysis;

import org.jetbrains.annotations.NotNull;

/**
 * A collection made of part collections, such as segments: plainChildren lists the parts, whose
 * own analyses list the elements.
 */
public abstract class ChainFlow extends FlowAnalysis {
  @NotNull
  public abstract IntMarkSet plainChildren(@NotNull HeapSnapshot snapshot, int instanceId);

  /**
   * Whether the element total of the parts is the collection's count.
   */
  public abstract boolean isCounted();
}
