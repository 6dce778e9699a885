/*
 * Fills the shallow-size column. References and categories resolve their index the same way as in
 * RetainedSizeCalculator. An ObjectRange shows the total computed when ItemLists built it. A
 * primitive value shows the size of its type from the snapshot's type signatures.
 */
package com.alvero.ui.objects.heapview;

import com.alvero.ak.heapview.ObjectRange;
import com.alvero.ak.heapview.OutgoingRefsView;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.StatsCategoryItem;
import com.alvero.ui.ColumnCalculator;
import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public final class ShallowSizeCalculator extends ColumnCalculator {
  private final HeapSnapshot snapshot;
  private final boolean useObjectIndex;

  public ShallowSizeCalculator(HeapSnapshot snapshot, boolean useObjectIndex) {
    this.snapshot = snapshot;
    this.useObjectIndex = useObjectIndex;
  }

  protected void calculate(@NotNull Item item) {
    if (item instanceof NodeRef) {
      NodeRef nodeRef = (NodeRef) item;
      int idx = useObjectIndex ? OutgoingRefsView.toObjectIndex(nodeRef, snapshot) : nodeRef.getNodeId();
      setValue(snapshot.getShallowSizeRaw(idx));
    } else if (item instanceof StatsCategoryItem) {
      // Category rows require useObjectIndex.
      if (!useObjectIndex) Assertions.fail();
      StatsCategoryItem info = (StatsCategoryItem) item;
      setValue(snapshot.getShallowSizeRaw(info.getCategoryIndex()));
    } else if (item instanceof ArrayValue) {
      // Only ObjectRange carries a total. Plain array groups and zero totals leave the cell empty.
      long totalSize = item instanceof ObjectRange ? ((ObjectRange) item).getTotalSize() : 0;
      if (totalSize > 0) setValue(totalSize);
    } else if (item instanceof ValueFormatter) {
      setValue(snapshot.getTypeSignatures().getTypeSizeOf(((ValueFormatter) item).getSignature()));
    }
  }

  @Override
  protected void calculate(@NotNull Object value) {
    calculate((Item) value);
  }
}
