package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;

/**
 * One event row of a table. Row 0 stands for the table as a whole.
 */
public class Row {
  @NotNull
  public final EventTable table;
  public final int myRow;

  public Row(@NotNull EventTable table, int row) {
    this.table = table;
    this.myRow = row;
  }

  public Row(@NotNull SnapshotDatabase db, int row) {
    this(db.getTableOrFail(row), row);
  }

  /**
   * The table itself, with no particular row.
   */
  @NotNull
  public static Row of(@NotNull EventTable table) {
    return new Row(table, 0);
  }

  public long getStart() {
    return table.getStartTime(myRow);
  }

  /**
   * Long.MAX_VALUE for an event that has not ended.
   */
  public long getEnd() {
    return table.getEndTime(myRow);
  }

  /**
   * The 1-based position of the row in its table.
   */
  public int getTableIndex() {
    for (int i = 0; i < table.objectIndices.size(); i++) {
      if (table.objectIndices.get(i) == myRow) return i + 1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Row)) return false;
    Row other = (Row) o;
    return myRow == other.myRow && table == other.table;
  }

  @Override
  public int hashCode() {
    return table.myIndex * 31 + myRow;
  }

  @Override
  public String toString() {
    return table.getName() + "#" + myRow;
  }
}
