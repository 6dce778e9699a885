/*
 * Builds an Instant from an object's primitive seconds and nanos fields, returning null when
 * either field cannot be found in the class.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstantAttribute extends DefaultedValue
{
  private final int nanosIndex;

  private final int secondsIndex;

  public InstantAttribute(@NotNull ClassInfo classInfo)
  {
    super(classInfo, Instant.MIN);
    this.nanosIndex = classInfo.indexOfPrimitiveField("nanos");
    this.secondsIndex = classInfo.indexOfPrimitiveField("seconds");
  }

  @Nullable
  public Instant readInstant(@NotNull HeapSnapshot snapshot, int objectId) {
    if ((this.secondsIndex == -1) || (this.nanosIndex == -1))
    {
      return null;
    }
    // Narrowed to int because Instant.ofEpochSecond takes the nanosecond adjustment as a long but
    // a valid stored value fits in int.
    int nanos = (int)snapshot.readPrimitiveAt(objectId, 
      this.nanosIndex);
    long seconds = snapshot.readPrimitiveAt(objectId, this.secondsIndex);
    // ofEpochSecond normalises an overflowing adjustment, so seconds 10 with nanos 1500000000
    // gives 11.5 seconds after the epoch.
    return Instant.ofEpochSecond(seconds, nanos);
  }

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int value) {
    return readInstant(snapshot, value);
  }
}
