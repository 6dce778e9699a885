/*
 * Shows a column whose rows hold integer ids of stack trace texts; the text comes from the table's
 * database string lookup, while getValue and sorting use the raw id.
 */
package com.alvero.snapshot2;

import org.jetbrains.annotations.Nullable;

/**
 * A column whose cell is the string id of a stack trace text.
 */
public class StackTraceColumn extends Column {
  StackTraceColumn(EventTable table, int index, String name) {
    super(table, index, name);
  }

  @Override
  public final int getKind() {
    return 4;
  }

  @Override
  public final boolean isSortable() {
    return true;
  }

  @Nullable
  public final String getStringValue(int row) {
    int id = getRawValue(row);
    // An id of zero or less yields null and makes no lookup.
    return id > 0 ? table.myDb.getString(id) : null;
  }

  @Nullable
  public final String getStackTraceString(int row) {
    return getStringValue(row);
  }

  @Override
  public long getValue(int row) {
    return getRawValue(row);
  }
}
