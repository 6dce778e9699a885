/*
 * Column whose value is the raw int the database stores for this column of a row, widened to long;
 * it reports itself as time-based, with kind code 0.
 */
package com.alvero.snapshot2;

public class NativeRefField extends Column {
    NativeRefField(EventTable table, int index, String name) {
        super(table, index, name);
    }

    @Override
    public final int getKind() {
        return 0;
    }

    @Override
    public final boolean isTimeBased() {
        return true;
    }

    public final int resolveRef(int rowIndex) {
        return this.table.myDb.getEventValue(this.table, rowIndex, this.myIndex);
    }

    @Override
    public final long getValue(int rowIndex) {
        return this.resolveRef(rowIndex);
    }
}
