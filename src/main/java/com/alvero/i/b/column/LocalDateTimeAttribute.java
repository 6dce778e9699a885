/*
 * Builds a LocalDateTime by following an object's "date" and "time" reference fields and reading
 * each referenced object through readValueAs as a LocalDate and a LocalTime. If either field is
 * missing from the class or either referenced value comes back null, the result is null.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalDateTimeAttribute extends DefaultedValue
{
  protected final int dateIndex;
  protected final int timeIndex;

  public LocalDateTimeAttribute(@NotNull ClassInfo classInfo)
  {
    super(classInfo, LocalDateTime.MIN);
    this.dateIndex = classInfo.indexOfInstanceField("date");
    this.timeIndex = classInfo.indexOfInstanceField("time");
  }

  @Nullable
  public LocalDateTime readLocalDateTime(@NotNull HeapSnapshot snapshot, int objectId) {
    if ((this.dateIndex == -1) || (this.timeIndex == -1))
    {
      return null; }
    // Reference fields are read at 1 + field index.
    int dateRef = snapshot.referenceAt(objectId, 1 + this.dateIndex);
    LocalDate date = readValueAs(snapshot, dateRef, LocalDate.class);
    // The date is resolved first, so the time reference is not read at all when the date fails.
    if (date == null) {
      return null;
    }
    int timeRef = snapshot.referenceAt(objectId, 1 + this.timeIndex);
    LocalTime time = readValueAs(snapshot, timeRef, LocalTime.class);
    if (time == null) {
      return null;
    }
    return LocalDateTime.of(date, time);
  }

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int value) {
    return readLocalDateTime(snapshot, value);
  }
}
