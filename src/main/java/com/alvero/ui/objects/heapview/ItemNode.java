/*
 * Draws one tree-table cell per heap item, choosing the text by the item's runtime type. Array
 * groups print their styled label. References print their path edge and target link. Categories
 * print a description and object link. Primitive values print position, name, type and value.
 * Named items print their name. The action hook runs a NamedItem's action.
 */
package com.alvero.ui.objects.heapview;

import com.alvero.ThreadLocalBuffers;
import com.alvero.ak.objects.ArrayFormatter;
import com.alvero.ak.objects.ArrayValue;
import com.alvero.ak.objects.NamedItem;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.StatsCategoryItem;
import com.alvero.ui.Icons;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.ReferenceNodeBase;
import com.alvero.ui.StyledText;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ItemNode extends ReferenceNodeBase {
  public ItemNode(@NotNull Icons icons, @NotNull HeapSnapshot snapshot) {
    this(icons, snapshot, null);
  }

  public ItemNode(@NotNull Icons icons, @NotNull HeapSnapshot snapshot, @Nullable ReferenceFilter filter) {
    super(icons, snapshot, true, filter);
  }

  @Override
  protected final void fillCell(@NotNull CellContext<? extends Item> cellContext) {
    Item item = cellContext.value;
    if (item instanceof ArrayValue) {
      StyledText group = ((ArrayValue) item).getType();
      group.appendTo(this);
    } else if (item instanceof NodeRef) {
      NodeRef nodeRef = (NodeRef) item;
      int nodeIndex = nodeRef.getNodeId();
      int link = nodeRef.getEdgeIndex();
      // Edge -1 means a direct object, so only its link is drawn. Any other edge prints the path
      // step first.
      if (link != -1) {
        appendPathLink(nodeIndex, link);
        // When isValidIn holds, the row is marked as a self reference and no target link is drawn.
        // Otherwise the target is read with referenceAt on this node and edge.
        if (nodeRef.isValidIn(snapshot)) {
          append(" <this>", TextStyles.HIGHLIGHT);
          append(" [Self Reference]", TextStyles.SECONDARY);
        } else {
          append(" ", plainStyle);
          appendObjectLink(snapshot.referenceAt(nodeIndex, link));
        }
      } else {
        appendObjectLink(nodeIndex);
      }
    } else if (item instanceof StatsCategoryItem) {
      StatsCategoryItem category = (StatsCategoryItem) item;
      append(category.getDescription(), TextStyles.SECONDARY);
      appendGap(Spacing.GAP_SMALL);
      appendObjectLink(category.getCategoryIndex());
    } else if (item instanceof ValueFormatter) {
      ValueFormatter field = (ValueFormatter) item;
      int targetIdx = field.getNodeId();
      // For array targets, the value is prefixed by its formatted element at field.index.
      boolean array = snapshot.isArrayLike(targetIdx);
      if (array) {
        StringBuilder result = ThreadLocalBuffers.getThreadStringBuilder();
        ArrayFormatter.appendAtIndex(result, snapshot, targetIdx, field.index);
        append(result.toString(), plainStyle);
      }
      if (field.field != null) {
        // The space separates position and name only when both are shown.
        if (array) append(" ", plainStyle);
        append(field.field.getName(), nameStyle);
      }
      appendGap(Spacing.GAP_SMALL);
      append("=", plainStyle);
      appendGap(Spacing.GAP_SMALL);
      // After "=", the type name from the signature is shown, then the value written by
      // describeTo.
      append(snapshot.getTypeSignatures().getTypeName(field.getSignature()), TextStyles.VALUE);
      append(" ", plainStyle);
      field.describeTo(this);
    } else if (item instanceof NamedItem) {
      NamedItem node = (NamedItem) item;
      append(node.name, TextStyles.VALUE);
    }
  }

  /**
   * Assumes the item is a NamedItem; any other item fails the cast.
   */
  protected void runAction(@NotNull TreeTable<?> table, @NotNull Item item) {
    ((NamedItem) item).action.run();
  }

  @Override
  protected void runAction(@NotNull TreeTable table, @NotNull Object o) {
    this.runAction(table, (Item) o);
  }
}
