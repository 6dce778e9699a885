/*
 * Holds one aggregate column that a parent table exposes over its child tables' rows, and combines
 * values by kind. Its value is read from the owning ColumnAggregates, which fills one sum array
 * per row; the column finds its position in that array by name the first time it is read.
 */
package com.alvero.snapshot2;

import com.alvero.util.UnexpectedTypeException;

public class AggregateColumn extends PoolObjectCounter {

    public static final AggregateColumn[] EMPTY = new AggregateColumn[0];
    private final ColumnAggregates owner;
    public final AggregateKind kind;

    public AggregateColumn(EventTable node, ColumnAggregates owner, String name, AggregateKind aggregate) {
        super(node, -1, name);

        this.owner = owner;
        this.kind = aggregate;
    }

    @Override
    public boolean isDurationBased() {
        return true;
    }

    @Override
    public long getValue(int snapshotId) {
        // -1 means the position has not been looked up yet; ColumnAggregates sets it back to -1
        // when it reuses this column after a rebuild, so the name lookup runs again.
        if (myIndex == -1) {
            myIndex = owner.indexOf(table, myName);
        }

        return owner.getValue(snapshotId, myIndex);
    }

    public static long accumulate(AggregateKind kind, long v1, long v2) {
        switch (kind) {
            case SUM:
                return v1 + v2;
            case CNT:
                return v1 + v2;
            case MAX:
                return Math.max(v1, v2);
            case MIN:
                // A slot holding 0 counts as empty, so the first value replaces it: MIN(0, 7)
                // gives 7, then MIN(7, 3) gives 3.
                return v1 == 0? v2 : Math.min(v1, v2);
            default:
                throw new UnexpectedTypeException(kind);
        }
    }
}
