/*
 * Fills the retained-size column. A NodeRef resolves to an object index through OutgoingRefsView
 * when useObjectIndex is set, or else uses its node id. A StatsCategoryItem needs useObjectIndex
 * and uses its category index. Any other item sets no value. A positive offset is added after the
 * size is set.
 */
package com.alvero.ui.objects.heapview;

import com.alvero.ak.heapview.OutgoingRefsView;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.StatsCategoryItem;
import com.alvero.ui.ColumnCalculator;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public final class RetainedSizeCalculator extends ColumnCalculator {
  private final HeapSnapshot snapshot;
  private final boolean useObjectIndex;
  private final long offset;

  public RetainedSizeCalculator(HeapSnapshot snapshot, long offset, boolean useObjectIndex) {
    this.snapshot = snapshot;
    this.offset = offset;
    this.useObjectIndex = useObjectIndex;
  }

  protected void calculate(@NotNull Item item) {
    int idx;
    if (item instanceof NodeRef) {
      NodeRef nodeRef = (NodeRef) item;
      idx = useObjectIndex ? OutgoingRefsView.toObjectIndex(nodeRef, snapshot) : nodeRef.getNodeId();
    } else if (item instanceof StatsCategoryItem) {
      // Category rows are only valid in views built with useObjectIndex true.
      if (!useObjectIndex) Assertions.fail();
      StatsCategoryItem cat = (StatsCategoryItem) item;
      idx = cat.getCategoryIndex();
    } else return;
    setValue(snapshot.getRetainedSizeRaw(idx));
    // A zero or negative offset is never added.
    if (offset > 0) addOffset(offset);
  }

  @Override
  protected void calculate(@NotNull Object value) {
    calculate((Item) value);
  }
}
