/*
 * Unions the results of two or more child filters over one heap snapshot. The node that getParent
 * returns for the first child's result absorbs each later child's result in array order and is
 * returned.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public final class OrSet extends Filter {
  @NotNull
  private final Filter[] children;

  public OrSet(@NotNull Filter[] children) {
    if (children == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (children.length < 2) {
      throw new IllegalArgumentException("OrSet requires at least 2 children");
    } else {
      this.children = children;
    }
  }

  @Override // com.alvero.i.b.query.Filter
  public ObjectNode evaluate(HeapSnapshot heapSnapshot) {
    ObjectNode out = this.children[0].evaluate(heapSnapshot).getParent();
    for (int x = 1; x < this.children.length; x++) {
      out.union(this.children[x].evaluate(heapSnapshot));
    }
    return out;
  }
}
