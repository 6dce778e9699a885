/*
 * Collects GC root nodes of one RootType into a new marker from the heap snapshot. For
 * ALL_GC_ROOTS every node from getDominatorRoots is marked at once. For any other kind, each root
 * entry is checked and its node id is marked when its rootType is the same constant. Equality and
 * hash code depend on the kind alone, so two filters of the same kind compare equal.
 */
package com.alvero.i.b.query;

import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReferrerKey;
import com.alvero.heap.stats.RootType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class KindFilter extends Filter {
  private final RootType kind;

  public KindFilter(@NotNull RootType kind) {
    if (kind == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.kind = kind;
  }

  @Override // com.alvero.i.b.query.Filter
  public final ObjectNode evaluate(@NotNull HeapSnapshot heap) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ObjectNode set = heap.acquireMarker();
    if (this.kind.equals(RootType.ALL_GC_ROOTS)) {
      set.markAll(heap.getDominatorRoots());
    } else {
      for (ReferrerKey rootEdgeKey : heap.getRoots()) {
        if (rootEdgeKey.rootType == this.kind) {
          set.mark(rootEdgeKey.nodeId);
        }
      }
    }
    return set;
  }

  @Override // com.alvero.i.b.query.Filter
  @NotNull
  public String getName() {
    String name = this.kind.getName();
    // getName fails with IllegalStateException when the kind reports no name.
    if (name == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return name;
  }

  @Override // java.lang.Object
  public final int hashCode() {
    return this.kind.hashCode();
  }

  @Override // java.lang.Object
  public final boolean equals(@Nullable Object object) {
    return (object instanceof KindFilter) && this.kind == ((KindFilter) object).kind;
  }
}
