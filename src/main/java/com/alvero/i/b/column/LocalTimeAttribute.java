/*
 * Builds a LocalTime from an object's four primitive fields: hour, minute, second and nano. It
 * returns null when any of the four fields is missing from the class.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.time.LocalTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalTimeAttribute extends DefaultedValue
{
  protected final int nanoIndex;
  protected final int secondIndex;
  protected final int minuteIndex;
  protected final int hourIndex;

  public LocalTimeAttribute(@NotNull ClassInfo classInfo)
  {
    super(classInfo, LocalTime.MIN);
    this.nanoIndex = classInfo.indexOfPrimitiveField("nano");
    this.secondIndex = classInfo.indexOfPrimitiveField("second");
    this.minuteIndex = classInfo.indexOfPrimitiveField("minute");
    this.hourIndex = classInfo.indexOfPrimitiveField("hour");
  }

  @Nullable
  public LocalTime readLocalTime(@NotNull HeapSnapshot snapshot, int objectId) {
    if ((this.hourIndex == -1) || (this.minuteIndex == -1) || (this.secondIndex == -1) || (this.nanoIndex == -1))
    {
      return null;
    }
    int nano = (int)snapshot.readPrimitiveAt(objectId, this.nanoIndex);
    // Hour, minute and second are narrowed to byte to match LocalTime.of's int parameters without
    // loss for values 0 to 59.
    byte second = (byte)snapshot.readPrimitiveAt(objectId, this.secondIndex);
    byte minute = (byte)snapshot.readPrimitiveAt(objectId, this.minuteIndex);
    byte hour = (byte)snapshot.readPrimitiveAt(objectId, this.hourIndex);
    // Unlike DateLikeAttribute, nothing is range-checked here, and LocalTime.of throws
    // DateTimeException for a value outside its range, for example hour 24.
    return LocalTime.of(hour, minute, second, nano);
  }

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int value) {
    return readLocalTime(snapshot, value);
  }
}
