package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * Column showing one primitive field of the object under a label; -1, which is not shown, when the
 * class has no such field.
 */
public class NamedAttribute extends LongAttribute {
  private final int fieldIndex;

  public NamedAttribute(@NotNull String label, @NotNull ClassInfo classInfo, @NotNull String fieldName) {
    super(label, classInfo);
    this.fieldIndex = classInfo.indexOfPrimitiveField(fieldName);
  }

  @Override
  protected long readLong(@NotNull HeapSnapshot snapshot, int index) {
    return fieldIndex < 0 ? -1 : snapshot.readPrimitiveAt(index, fieldIndex);
  }
}
