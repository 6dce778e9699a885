package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One column of an event table. myIndex is the column's position in the table, cachedIndex the
 * first of its int slots in a row. The kind says how the slots are read (see EventTable.addColumn).
 */
public abstract class Column {
  @NotNull
  public final EventTable table;

  public int myIndex;

  @NotNull
  public final String myName;

  public int cachedIndex;

  protected Column(@NotNull EventTable table, int index, @NotNull String name) {
    this.table = table;
    this.myIndex = index;
    this.myName = name;
  }

  public abstract int getKind();

  @NotNull
  public EventTable getTable() {
    return table;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getColumnTitle() {
    return getName();
  }

  @Nullable
  public String getDescription() {
    return null;
  }

  /**
   * The raw int of the column's first slot.
   */
  public int getRawValue(int row) {
    return table.myDb.getEventValue(table, row, myIndex);
  }

  public abstract long getValue(int row);

  public boolean isTimeBased() {
    return false;
  }

  public boolean isFlagged() {
    return false;
  }

  /**
   * String columns.
   */
  public boolean isCountable() {
    return false;
  }

  /**
   * Stack trace columns.
   */
  public boolean isSortable() {
    return false;
  }

  public boolean isNumeric() {
    return false;
  }

  public boolean isHidden() {
    return false;
  }

  public boolean isDurationBased() {
    return false;
  }

  /**
   * Counter columns, summed up with min and max into their parent rows.
   */
  public boolean isLikeInterval() {
    return getKind() == 1 && !isDurationBased() && !isHidden();
  }

  /**
   * Columns shown as plain numbers: counters and long values.
   */
  public boolean isRangeLike() {
    return getKind() == 1 || getKind() == 5;
  }

  @Override
  public String toString() {
    return table.getName() + "." + myName;
  }
}
