/*
 * Reads a value that pairs a ZoneOffset with a date-time or time by following two reference
 * fields: "offset", and a second field whose name each nested subclass supplies. readOffsetValue
 * resolves both references through readValueAs and hands the value with the offset to the
 * subclass's combine. Combine returns null when the value is not the type it expects.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OffsetAttribute<T extends Comparable<?>> extends DefaultedValue
{
  /**
   * Each index is -1 when the class has no field of that name.
   */
  protected final int offsetIndex;
  protected final int valueIndex;

  private OffsetAttribute(ClassInfo type, @NotNull String name, @NotNull T defaultValue)
  {
    super(type, defaultValue);
    this.offsetIndex = type.indexOfInstanceField("offset");
    // The name is "dateTime" or "time", depending on the subclass.
    this.valueIndex = type.indexOfInstanceField(name);
  }

  @Nullable
  public T readOffsetValue(@NotNull HeapSnapshot heap, int recordId) {
    if ((this.offsetIndex == -1) || (this.valueIndex == -1))
    {
      return null; }
    // Both references are read before either is resolved, and each is read at 1 + field index.
    int offsetRef = heap.referenceAt(recordId, 1 + this.offsetIndex);
    int valueRef = heap.referenceAt(recordId, 1 + this.valueIndex);
    ZoneOffset offset = readValueAs(heap, offsetRef, ZoneOffset.class);
    // A missing offset ends the read, so combine always receives a non-null offset.
    if (offset == null) {
      return null;
    }
    // The value is read as any Comparable and may be null or of another type, so combine must
    // check it.
    Comparable<?> value = readValueAs(heap, valueRef, Comparable.class);

    return combine(value, offset);
  }

  /**
   * Returns null when the value is not the type it expects.
   */
  @Nullable
  abstract T combine(@Nullable Comparable<?> value, @NotNull ZoneOffset offset);

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot heap, int recordId)
  {
    return readOffsetValue(heap, recordId);
  }

  public static class OffsetDateTimeAttribute extends OffsetAttribute<OffsetDateTime>
  {
    public OffsetDateTimeAttribute(@NotNull ClassInfo type)
    {
      super(type, "dateTime", OffsetDateTime.MIN);
    }

    @Nullable
    OffsetDateTime combineDateTime(@Nullable Comparable<?> value, @NotNull ZoneOffset offset) {
      // instanceof is false for null, so a missing value yields null rather than an exception.
      if ((value instanceof LocalDateTime)) {
        return OffsetDateTime.of((LocalDateTime)value, offset);
      }
      return null;
    }

    @Override
    @Nullable
    OffsetDateTime combine(@Nullable Comparable dateTime, @NotNull ZoneOffset offset) {
      return combineDateTime(dateTime, offset);
    }

    @Override
    @Nullable
    public Object readValue(@NotNull HeapSnapshot heap, int recordId) {
      return super.readOffsetValue(heap, recordId);
    }
  }

  public static class OffsetTimeAttribute extends OffsetAttribute<OffsetTime>
  {
    public OffsetTimeAttribute(@NotNull ClassInfo type)
    {
      super(type, "time", OffsetTime.MIN);
    }

    @Nullable
    OffsetTime combineTime(@Nullable Comparable<?> value, @NotNull ZoneOffset offset) {
      // Any non-LocalTime value, including a LocalDateTime, gives null.
      if ((value instanceof LocalTime))
      {
        return OffsetTime.of((LocalTime)value, offset); }
      return null;
    }

    @Override
    @Nullable
    OffsetTime combine(@Nullable Comparable time, @NotNull ZoneOffset offset) {
      return combineTime(time, offset);
    }

    @Override
    @Nullable
    public Object readValue(@NotNull HeapSnapshot heap, int recordId) {
      return super.readOffsetValue(heap, recordId);
    }
  }
}
