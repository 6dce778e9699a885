/*
 * Column whose cell holds a reference from a row of its table to a row of that table's parent
 * table. The target table index is parsed from the field name. Reading a value resolves the stored
 * reference through the database row index and checks that the resulting row belongs to the parent
 * table; a mismatch yields 0 and logs a limited number of warnings.
 */
package com.alvero.snapshot2;

import com.alvero.util.Assertions;
import com.alvero.util.Logger2;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public final class ForeignKeyField extends Column {
    final int targetIndex;
    /**
     * Counts logged bad-reference warnings so that each column logs at most five.
     */
    private int badRefWarnings;

    public ForeignKeyField(EventTable table, int index, String field) {
        super(table, index, field);
        // The field name must be a decimal integer, otherwise Integer.parseInt throws
        // NumberFormatException.
        targetIndex = Integer.parseInt(field);
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    public boolean isNumeric() {
        return true;
    }

    // returns 0 if there is no master row or it belongs to another table
    public int resolveRow(int rowIdx) {
        SnapshotDatabase db = this.table.myDb;
        EventTable parentTable = this.table.getParentTable();
        if (parentTable == null)
            Assertions.fail();
        // The stored value is a reference, not yet a row index; db.rowIndex maps it to a global
        // row, where 0 means no row.
        int master_ru = db.getEventValue(this.table, rowIdx, this.myIndex);
        int master_rg = db.rowIndex.get(master_ru);
        if (master_rg == 0) {
            return 0;
        }
        return validateRow(db, rowIdx, parentTable, master_rg);
    }

    private int validateRow(@NotNull SnapshotDatabase db, int rowIdx,
                            @NotNull EventTable parentTable, int master_rg) {
        TableRowIndex rowInfo = db.getRowInfo(master_rg);
        // A resolved row counts only if it belongs to the parent table; otherwise 0 is returned,
        // just as when there is no master row.
        if (rowInfo.tableIndex != parentTable.myIndex) {
            if (badRefWarnings < 5) {
                badRefWarnings++;
                Logger2.Log.warn("bad fk: " + table.getFullName() + ":  @dependent_row " + rowIdx + " in "
                        + db.getTableForRow(rowIdx) + " @master_row " + master_rg + " in " + db.getTableForRow(master_rg));
            }
            return 0;
        }
        return master_rg;
    }

    @Override
    public long getValue(int rowIdx) {
        return resolveRow(rowIdx);
    }

    @NotNull
    @Override
    public String getName() {
        // Header text comes from the target table's short name, shortened to 20 characters by
        // StringUtils.abbreviate.
        EventTable target = this.table.myDb.getTable(this.targetIndex);
        return "# at " + StringUtils.abbreviate(target.getShortName(), 20);
    }

    public int resolveClassId(int rowIdx) {
        // A 0 from resolveRow is passed to getParentIndex unchanged.
        int objectRowIdx = this.resolveRow(rowIdx);

        EventTable parent = this.table.getParentTable();
        if (parent == null)
            Assertions.fail();
        return parent.getParentIndex(objectRowIdx);
    }
}
