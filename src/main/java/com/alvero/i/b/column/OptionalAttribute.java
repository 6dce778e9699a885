/*
 * A column for objects with a primitive "value" field and a primitive "isPresent" flag. A zero
 * flag is shown and returned as "Empty". Otherwise the raw value is formatted through
 * ValueFormatter, using the field's declared primitive type. All three column methods first check
 * that both fields exist, and produce nothing or an empty string when either is absent.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.ui.TextOutput;
import com.alvero.ui.objects.heapview.ValueFormatter;

import org.jetbrains.annotations.NotNull;

public class OptionalAttribute extends BaseAttribute
{
  private final int valueIndex;
  private final int isPresentIndex;

  public OptionalAttribute(@NotNull ClassInfo classInfo)
  {
    super(classInfo);
    this.valueIndex = classInfo.indexOfPrimitiveField("value");
    this.isPresentIndex = classInfo.indexOfPrimitiveField("isPresent");
  }

  @Override
  public void render(@NotNull TextOutput tw, @NotNull HeapSnapshot heap, int recordId) {
    // Without both fields nothing is drawn, not even the prefix.
    if (!hasFields()) {
      return;
    }
    renderPrefix(tw);
    if (isEmpty(heap, recordId)) {
      tw.appendText("Empty");
      return;
    }
    newValue(heap, recordId).describeTo(tw);
  }

  @Override
  @NotNull
  public Comparable<?> getSortKey(@NotNull HeapSnapshot heap, int recordId)
  {
    if (!hasFields()) {
      return "";
    }
    // Unlike render and getText, there is no isEmpty check here, so an empty object sorts by
    // whatever its value field holds.
    Comparable<?> value = newValue(heap, recordId).asComparable();
    return value;
  }

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot heap, int recordId)
  {
    if (!hasFields())
      return "";
    if (isEmpty(heap, recordId))
      return "Empty";
    // The stored value is read as a raw long and is given its real type only by formatRaw, through
    // the field's primitive type.
    long value = heap.readPrimitiveAt(recordId, this.valueIndex);

    String rval = ValueFormatter.formatRaw(this.classInfo.getPrimitiveFieldType(this.valueIndex), value, true);

    return rval;
  }

  private boolean hasFields() {
    return (this.valueIndex != -1) && (this.isPresentIndex != -1);
  }

  boolean isEmpty(@NotNull HeapSnapshot heap, int recordId) {
    // Any nonzero flag counts as present.
    return heap.readPrimitiveAt(recordId, this.isPresentIndex) == 0L;
  }

  @NotNull
  ValueFormatter newValue(HeapSnapshot heap, int recordId)
  {
    // Builds a fresh formatter on each call from the record id, the value field's descriptor, the
    // heap's type signatures, its primitive type and its raw contents.
    return new ValueFormatter(recordId, 0L, this.classInfo
      .getPrimitiveField(this.valueIndex), heap.getTypeSignatures(), this.classInfo.getPrimitiveFieldType(this.valueIndex), heap
      .readPrimitiveAt(recordId, this.valueIndex));
  }
}
