/*
 * Flagged column of kind 1 whose per-row value is a long fetched from the table's database by
 * table, row and this column's index.
 */
package com.alvero.snapshot2;

public class PoolObjectCounter extends Column {

    PoolObjectCounter(EventTable table, int columnIndex, String name) {
        super(table, columnIndex, name);
    }

    @Override
    public final int getKind() {
        return 1;
    }

    @Override
    public final boolean isFlagged() {
        return true;
    }

    @Override
    public long getValue(int row) {
        return table.myDb.getEventLong(table, row, myIndex);
    }
}
