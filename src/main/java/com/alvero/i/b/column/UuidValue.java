/*
 * Rebuilds a java.util.UUID from an object's mostSigBits and leastSigBits long fields. readValue
 * returns it, so the text comes from UUID.toString. Sorting, through DefaultedValue, compares
 * UUIDs, with UUID(0, 0) used when a field is missing.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UuidValue extends DefaultedValue {
  private final int mostSigBitsIndex;
  private final int leastSigBitsIndex;

  public UuidValue(@NotNull ClassInfo classInfo) {
    super(classInfo, new UUID(0L, 0L));
    this.mostSigBitsIndex = classInfo.indexOfPrimitiveField("mostSigBits");
    this.leastSigBitsIndex = classInfo.indexOfPrimitiveField("leastSigBits");
  }

  @Nullable
  public UUID readUuid(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      // Both fields must exist; if either is missing the result is null rather than a half-filled
      // UUID.
      return this.mostSigBitsIndex != -1 && this.leastSigBitsIndex != -1?new UUID(snapshot.readPrimitiveAt(objectId, this.mostSigBitsIndex), snapshot.readPrimitiveAt(objectId, this.leastSigBitsIndex)):null;
    }
  }

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      return this.readUuid(snapshot, objectId);
    }
  }
}
