/*
 * Evaluates the child filter, inverts in place the node that getParent returns for its result, and
 * returns that same node.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

public final class NegationFilter extends Filter {
  private final Filter child;

  public NegationFilter(Filter child) {
    this.child = child;
  }

  @Override // com.alvero.i.b.query.Filter
  public ObjectNode evaluate(HeapSnapshot heapSnapshot) {
    ObjectNode x = this.child.evaluate(heapSnapshot).getParent();
    x.invert();
    return x;
  }
}
