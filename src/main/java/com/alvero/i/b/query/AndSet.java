/*
 * Intersects the results of two or more child filters over one heap snapshot. The node that
 * getParent returns for the first child's result takes the intersection with each later child's
 * result, in array order, and is returned. The constructor rejects a null array or one with fewer
 * than two children.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;

import org.jetbrains.annotations.NotNull;

public final class AndSet extends Filter {
  @NotNull
  private final Filter[] children;

  public AndSet(@NotNull Filter[] children) {
    if (children == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (children.length < 2) {
      throw new IllegalArgumentException("AndSet requires at least 2 children");
    } else {
      this.children = children;
    }
  }

  @Override // com.alvero.i.b.query.Filter
  public ObjectNode evaluate(HeapSnapshot snapshot) {
    ObjectNode strongObjectSet = this.children[0].evaluate(snapshot).getParent();
    for (int x = 1; x < this.children.length; x++) {
      strongObjectSet.intersect(this.children[x].evaluate(snapshot));
    }
    return strongObjectSet;
  }
}
