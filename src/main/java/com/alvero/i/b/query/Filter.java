/*
 * Base of the query nodes: evaluate maps a heap snapshot to an ObjectNode, and getName throws
 * unless a subclass overrides it.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public abstract class Filter {
  public abstract ObjectNode evaluate(HeapSnapshot heapSnapshot);

  @NotNull
  public String getName() {
    throw new UnsupportedOperationException();
  }
}
