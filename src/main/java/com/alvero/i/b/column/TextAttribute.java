/*
 * Resolves an object's "value" reference field to display text through formatRef, returning null
 * when the class has no such field and the literal "Empty" when the reference is zero.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextAttribute extends TypedValue
{
  private final int valueIndex;

  public TextAttribute(@NotNull ClassInfo classInfo)
  {
    super(classInfo);
    this.valueIndex = classInfo.indexOfInstanceField("value");
  }

  @Nullable
  public String readText(@NotNull HeapSnapshot snapshot, int objectId) {
    if (this.valueIndex == -1) {
      return null;
    }
    // Reference fields are read at 1 + field index.
    int textBufferRef = snapshot.referenceAt(objectId, 1 + this.valueIndex);
    // A zero reference is shown as "Empty" rather than passed to formatRef.
    if (textBufferRef == 0) {
      return "Empty";
    }
    return formatRef(snapshot, textBufferRef);
  }

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
    return readText(snapshot, objectId);
  }
}
