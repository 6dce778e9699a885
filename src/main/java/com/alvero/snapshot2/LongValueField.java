package com.alvero.snapshot2;

/**
 * A 64-bit value kept in two slots, such as an object id.
 */
public class LongValueField extends Column {
  LongValueField(EventTable table, int index, String name) {
    super(table, index, name);
  }

  @Override
  public final int getKind() {
    return 5;
  }

  @Override
  public long getValue(int row) {
    return table.myDb.getEventLong(table, row, myIndex);
  }
}
