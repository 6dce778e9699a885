/*
 * Reads calendar values stored as separate primitive day, month and year fields and builds a
 * java.time value from them, with each nested subclass choosing which parts exist and which type
 * create returns. The constructor resolves the field indexes once, readDate checks them,
 * range-checks day and month, and passes the parts to create. readValue routes every column read
 * through readDate, and a null result means the fields are missing or out of range.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import java.time.LocalDate;
import java.time.Month;
import java.time.MonthDay;
import java.time.YearMonth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DateLikeAttribute<T extends Comparable<?>> extends DefaultedValue
{
  /**
   * Each index holds the field slot, -1 when the lookup failed, or -2 when this subtype has no
   * such part.
   */
  protected final int yearIndex;

  protected final int dayIndex;

  protected final int monthIndex;

  /**
   * hasDay selects whether a day is read and hasYear whether a year is read. A part that is not read
   * gets -2 instead of a lookup.
   */
  private DateLikeAttribute(ClassInfo classInfo, boolean hasDay, boolean hasYear, @NotNull T defaultValue)
  {
    super(classInfo, defaultValue);
    // -2 marks a component that this type does not have
    this.dayIndex = (hasDay ? classInfo.indexOfPrimitiveField("day") : -2);
    // Month is always looked up, because every subtype needs it.
    this.monthIndex = classInfo.indexOfPrimitiveField("month");
    this.yearIndex = (hasYear ? classInfo.indexOfPrimitiveField("year") : -2);
  }

  @Nullable
  public T readDate(@NotNull HeapSnapshot snapshot, int objectId) {
    // Only -1 aborts the read, while -2 passes and is replaced by a fixed value below.
    if ((this.dayIndex == -1) || (this.monthIndex == -1) || (this.yearIndex == -1))
    {
      return null;
    }
    // A type without a year gets 0, which MonthDay ignores.
    int year = this.yearIndex < 0 ? 0 : (int)snapshot.readPrimitiveAt(objectId, this.yearIndex);

    // A type without a day gets 1, which YearMonth ignores.
    int day = this.dayIndex < 0 ? 1 : (int)snapshot.readPrimitiveAt(objectId, this.dayIndex);
    // Day and month are checked one at a time, so a day of 31 with a month of 2 still reaches
    // create, where LocalDate.of and MonthDay.of throw DateTimeException for that combination.
    if ((day < 1) || (day > 31)) {
      return null;
    }
    int month = (int)snapshot.readPrimitiveAt(objectId, this.monthIndex);
    if ((month < 1) || (month > 12)) {
      return null;
    }
    return create(year, (short)month, (short)day);
  }

  /**
   * Receives year 0 or day 1 for parts the subtype does not read.
   */
  @Nullable
  abstract T create(int year, short month, short day);

  @Override
  @Nullable
  public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
    return readDate(snapshot, objectId);
  }

  public static class LocalDateAttribute
    extends DateLikeAttribute<LocalDate>
  {
    public LocalDateAttribute(@NotNull ClassInfo classInfo)
    {
      // Reads day, month and year, and uses LocalDate.MIN as the value handed to DefaultedValue.
      super(classInfo, true, true, LocalDate.MIN);
    }

    LocalDate createLocalDate(int year, short month, short day) {
      return LocalDate.of(year, month, day);
    }

    @Override
    LocalDate create(int year, short month, short day) {
      return createLocalDate(year, month, day);
    }

    @Override
    @Nullable
    public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
      return super.readDate(snapshot, objectId);
    }
  }

  public static class MonthDayAttribute extends DateLikeAttribute<MonthDay>
  {
    public MonthDayAttribute(@NotNull ClassInfo classInfo)
    {
      // Reads only day and month, so create gets year 0 and drops it.
      super(classInfo, true, false, MonthDay.of(Month.JANUARY, 1));
    }

    MonthDay createMonthDay(int year, short month, short day) {
      return MonthDay.of(month, day);
    }

    @Override
    MonthDay create(int year, short month, short day) {
      return createMonthDay(year, month, day);
    }

    @Override
    @Nullable
    public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
      return super.readDate(snapshot, objectId);
    }
  }

  public static class YearMonthAttribute extends DateLikeAttribute<YearMonth>
  {
    public YearMonthAttribute(@NotNull ClassInfo classInfo)
    {
      // Reads only month and year; -999999999 is the smallest year YearMonth accepts.
      super(classInfo, false, true, YearMonth.of(-999999999, Month.JANUARY));
    }

    YearMonth createYearMonth(int year, short month, short day) {
      return YearMonth.of(year, month);
    }

    @Override
    YearMonth create(int year, short month, short day) {
      return createYearMonth(year, month, day);
    }

    @Override
    @Nullable
    public Object readValue(@NotNull HeapSnapshot snapshot, int objectId) {
      return super.readDate(snapshot, objectId);
    }
  }
}
