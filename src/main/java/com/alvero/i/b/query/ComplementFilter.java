/*
 * Evaluates one child filter and returns the set that the heap's size calculator builds from that
 * result with copySet. A null heap is rejected before the child is evaluated.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public final class ComplementFilter extends Filter {
  private final Filter child;

  public ComplementFilter(Filter child) {
    this.child = child;
  }

  @Override // com.alvero.i.b.query.Filter
  public ObjectNode evaluate(@NotNull HeapSnapshot heap) {
    if (heap != null) {
      return heap.getSizeCalculator().copySet(this.child.evaluate(heap));
    }
    throw new IllegalArgumentException("Parameter 1 must not be null");
  }
}
