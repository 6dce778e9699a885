/*
 * Renders one cell of a reference tree, choosing the text by the runtime type of the item. Links
 * to objects and reference paths are produced by the helpers of ReferenceNodeBase.
 */
package com.alvero.ak.heapview;

import com.alvero.ak.table.CellContext;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.Icons;
import com.alvero.ui.ReferenceNodeBase;
import com.alvero.ui.TextStyles;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.calltree.StringValue;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NodeRef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReferenceTreeNode extends ReferenceNodeBase {
  public ReferenceTreeNode(@NotNull Icons icons, @NotNull HeapSnapshot snapshot, 
      @Nullable ReferenceFilter decorator)
  {
    super(icons, snapshot, false, decorator);
    if (icons == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (snapshot == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
  }

  @Override
  protected final void fillCell(@NotNull CellContext<? extends Item> cell) {
    if (cell == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final Item value = cell.value;
    // Array groups print their type. A NodeRef with an edge index shows the path link, then either
    // a self-reference marker when isValidIn(snapshot) holds, or " of " plus a link to the holding
    // object. A NodeRef with edge index -1 is the object itself, string values print as text, and
    // any other item type leaves the cell empty.
    if (value instanceof ArrayValue) {
      ((ArrayValue)value).getType().appendTo(this);
    } else if (value instanceof NodeRef) {
      final NodeRef ref = (NodeRef)value;
      final int objectId = ref.getNodeId();
      final int edgeIndex = ref.getEdgeIndex();
      if (edgeIndex != -1) {
        appendPathLink(objectId, edgeIndex);
        if (ref.isValidIn(snapshot)) {
          append(" [Self Reference]", TextStyles.HIGHLIGHT);
        } else {
          append(" of ", connectorStyle);
          appendObjectLink(objectId);
        }
      }
      else {
        appendObjectLink(objectId);
      }
    } else if (value instanceof StringValue) {
      final StringValue string1 = (StringValue)value;
      appendText(string1.getValue());
    }
  }
}
