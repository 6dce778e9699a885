package com.alvero.ui;

import com.alvero.ThreadLocalBuffers;
import com.alvero.ak.objects.ArrayFormatter;
import com.alvero.ak.objects.NamedItem;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeTable;
import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the name cell of a heap view row: objects with their type and value, and the reference
 * (field, array element or class slot) a row was reached by.
 */
public abstract class ReferenceNodeBase extends CellRendererBase<Item> {
  @NotNull protected final Icons icons;
  @NotNull protected final HeapSnapshot snapshot;
  /** Whether rows that carry an action (NamedItem) are drawn as links that run it when clicked. */
  private final boolean actionLinks;
  @Nullable protected final ReferenceFilter filter;

  @NotNull protected final TextStyles plainStyle = TextStyles.PLAIN;
  @NotNull protected final TextStyles nameStyle = TextStyles.EMPHASIS;
  @NotNull protected final TextStyles connectorStyle = TextStyles.SECONDARY;

  protected ReferenceNodeBase(@NotNull Icons icons, @NotNull HeapSnapshot snapshot, boolean actionLinks,
                              @Nullable ReferenceFilter filter) {
    this.icons = icons;
    this.snapshot = snapshot;
    this.actionLinks = actionLinks;
    this.filter = filter;
  }

  protected abstract void fillCell(@NotNull CellContext<? extends Item> cellContext);

  @Override
  protected final void render(@NotNull CellContext<? extends Item> context) {
    fillCell(context);
    if (actionLinks && context.value instanceof NamedItem && ((NamedItem)context.value).action != null) {
      addLink(null);
    }
  }

  protected void runAction(@NotNull TreeTable<?> table, @NotNull Object value) {
  }

  @Override
  protected final void performAction(@NotNull TreeTable<?> table, @NotNull Item value) {
    runAction(table, value);
  }

  /**
   * The label of the reference number link of the object: "&lt;class&gt;" for the class slot, the
   * element index of an array, the slot name of a class object, else the field (or local) name.
   */
  protected final void appendPathLink(int objectId, int link) {
    appendIcon(icons.referenceIcon);
    appendGap(Spacing.GAP_SMALL);
    if (link == 0) {
      append("<class>", nameStyle);
    } else if (snapshot.isArrayLike(objectId)) {
      StringBuilder result = ThreadLocalBuffers.getThreadStringBuilder();
      ArrayFormatter.appendAtIndex(result, snapshot, objectId, link - 1);
      append(result.toString(), nameStyle);
    } else if (snapshot.isClassObject(objectId)) {
      append(String.valueOf(snapshot.getClassInfo(objectId).getSlotName(link)), nameStyle);
    } else {
      append(String.valueOf(snapshot.getClassInfoOf(objectId).getFieldOrLocalName(link - 1, objectId)), nameStyle);
    }
  }

  /**
   * The object with its icon, the filter's text and its description.
   */
  protected final void appendObjectLink(int objectId) {
    if (objectId == 0) {
      append("null", TextStyles.VALUE);
      return;
    }
    appendIcon(snapshot.isClassObject(objectId) ? icons.classIcon : snapshot.isArrayLike(objectId) ? icons.arrayIcon : null);
    if (snapshot.isClassObject(objectId) || snapshot.isArrayLike(objectId)) {
      appendGap(Spacing.GAP_SMALL);
    }
    if (filter != null) {
      filter.decorate(this, snapshot, objectId);
    }
    appendReference(this, snapshot, objectId);
  }

  /**
   * Describes an object: "class" and the name for a class object, the type with its lengths and
   * the first values for an array, else the class name and the value the object stands for; then
   * the object's id.
   */
  public static void appendReference(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId) {
    if (snapshot.isClassObject(objectId)) {
      out.append("class ", TextStyles.SECONDARY);
      out.appendText(snapshot.getClassInfo(objectId).getSignature());
    } else if (snapshot.isArrayLike(objectId)) {
      out.appendText(ArrayFormatter.describeArray(snapshot, objectId));
      String values = ArrayFormatter.describeValues(snapshot, objectId);
      if (values != null) {
        out.append(values, TextStyles.VALUE);
      }
    } else {
      ClassInfo classInfo = snapshot.getClassInfoOf(objectId);
      out.appendText(classInfo.getSignature());
      BaseAttribute attributes = classInfo.getAttributes();
      if (attributes != null) {
        attributes.render(out, snapshot, objectId);
      }
    }
    out.appendGap(Spacing.GAP_SMALL);
    out.append(snapshot.getDisplayName(objectId), TextStyles.SECONDARY);
  }
}
