/*
 * Rebuilds a java.time.ZoneOffset from an object's totalSeconds field. It returns null when the
 * class lacks that field, and DefaultedValue then sorts the object at ZoneOffset.MIN.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.time.ZoneOffset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZoneOffsetValue extends DefaultedValue {
  private final int totalSecondsIndex;

  public ZoneOffsetValue(@NotNull ClassInfo classInfo) {
    super(classInfo, ZoneOffset.MIN);
    this.totalSecondsIndex = classInfo.indexOfPrimitiveField("totalSeconds");
  }

  @Nullable
  public ZoneOffset readZoneOffset(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      // Example: 3600 gives +01:00; ZoneOffset.ofTotalSeconds throws DateTimeException for values
      // beyond plus or minus 18 hours.
      return this.totalSecondsIndex == -1?null:ZoneOffset.ofTotalSeconds((int)snapshot.readPrimitiveAt(objectId, this.totalSecondsIndex));
    }
  }

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      return this.readZoneOffset(snapshot, objectId);
    }
  }
}
