/*
 * A derived column that shows the average shallow size of the objects counted as GCed. It pairs a
 * GCed-size stat with a GCed-objects stat through RatioMetric, then adds a ratio, a multiplier and
 * a display mode.
 */
package com.alvero.heap.stats;

import org.jetbrains.annotations.Nullable;

public class ChildNode extends NodeRef {
  /** Pointer to parent node, or null */
  @Nullable
  private NodeRef parent;

  public ChildNode(int index, int depth) {
    super(index, depth);
  }

  @Override
  @Nullable
  public final NodeRef getParent() {
    return parent;
  }

  /**
   * Nothing checks the parent, so a caller may set null or replace an existing link.
   */
  public final void setParent(@Nullable NodeRef parent) {
    this.parent = parent;
  }
}
