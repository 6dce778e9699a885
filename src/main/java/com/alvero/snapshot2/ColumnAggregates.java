package com.alvero.snapshot2;

import static com.alvero.snapshot2.AggregateKind.CNT;
import static com.alvero.snapshot2.AggregateKind.MAX;
import static com.alvero.snapshot2.AggregateKind.MIN;
import static com.alvero.snapshot2.AggregateKind.SUM;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.probes.ProbeConstants;
import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rolls child-table values up into parent rows, optionally limited to rows passing rowFilter. All
 * results are keyed by row id.
 */
public final class ColumnAggregates {
    @NotNull
    private final SnapshotDatabase myDb;

    @Nullable
    private final AbstractObjectFilter rowFilter;
    private final HashMap<EventTable, AggregateColumn[]> aggregatesByNode = new HashMap<>();
    private final IntKeyedMap<long[]> sumCache = new IntKeyedMap<>();
    private final HashMap<Column, DerivedField[]> columnBuckets = new HashMap<>();
    private final HashMap<EventTable, AggregateTimeField> nodeTotals = new HashMap<>();
    private final IntLongMap totalsArray = new IntLongMap();
    private final HashMap<EventTable, LifeTimeField> selfTimeTotals = new HashMap<>();

    private final IntLongMap selfTimes = new IntLongMap();

    public ColumnAggregates(@NotNull SnapshotDatabase d, @Nullable AbstractObjectFilter rowFilter) {
        myDb = d;
        this.rowFilter = rowFilter;
        rebuild();
    }

    /**
     * Order matters. ChildAggregator defines the column names per table, and ValueAggregator looks
     * them up through indexOf, which throws for an unknown name. aggregatesByNode is not cleared,
     * so existing column objects can be reused.
     */
    public void rebuild() {
        sumCache.clear();
        nodeTotals.clear();
        totalsArray.clear();

        selfTimeTotals.clear();
        selfTimes.clear();

        HierarchyTree t = new HierarchyTree(myDb);
        t.accept(new ChildAggregator());
        t.accept(new ValueAggregator());
        t.accept(new SelfTimeAggregator());
    }

    /**
     * For child "Call" with interval column "Time", the parent gets "Call.Time", "Call.Time.Min",
     * "Call.Time.Max" and "Call.Count". The child's own aggregates are added with the "Call."
     * prefix. A child's aggregates must exist when its parent is visited, or deeper levels are not
     * passed up.
     */
    final class ChildAggregator implements HierarchyTree.Visitor {
        @Override
        public void visit(EventTable node, ArrayList<EventTable> children) {
            // A table without children gets no aggregate columns.
            if (children == null) {
                aggregatesByNode.put(node, AggregateColumn.EMPTY);
                return;
            }

            ArrayList<AggregateColumn> l = new ArrayList<>();
            AggregateColumn[] d = getAggregates(node);

            for (EventTable d2 : children) {
                String prefix = d2.getName() + ".";

                for (Column c1 : d2.getGenericColumns()) {
                    if (c1.isLikeInterval()) {
                        addUnique(l, d, createColumn(node, prefix + c1.myName, SUM, true));
                        addUnique(l, d, createColumn(node, prefix + c1.myName, MIN, true));
                        addUnique(l, d, createColumn(node, prefix + c1.myName, MAX, true));
                    }
                }

                addUnique(l, d, createColumn(node, d2.getName(), CNT, true));

                for (AggregateColumn d3 : getAggregates(d2)) {
                    // No suffix is added, and the child's kind is kept, so a Min stays a Min at
                    // every level.
                    addUnique(l, d, createColumn(node, prefix + d3.myName, d3.kind, false));
                }
            }

            aggregatesByNode.put(node, l.toArray(AggregateColumn.EMPTY));
        }

        /**
         * An existing column with the same name is reused instead of the new one. Its index is
         * reset to -1 so it is looked up again, because its position may have changed.
         */
        private void addUnique(
                ArrayList<AggregateColumn> aggregates, @Nullable AggregateColumn[] existing, AggregateColumn aggregate
        ) {
            if (existing != null) {
                for (AggregateColumn d1 : existing) {
                    if (aggregate.myName.equals(d1.myName)) {
                        d1.myIndex = -1;
                        aggregates.add(d1);
                        return;
                    }
                }
            }

            aggregates.add(aggregate);
        }
    }

    final class ValueAggregator implements HierarchyTree.Visitor {
        @Override
        public void visit(EventTable node, ArrayList<EventTable> children) {
            // Root tables have no parent row to add into.
            EventTable d9 = node.getParentTable();
            if (d9 == null) {
                return;
            }

            ForeignKeyField f1 = node.requireParent();

            AggregateKind[] a1 = new AggregateKind[]{SUM, MIN, MAX};

            IndexCursor c1 = myDb.getRowIteratorFor(node, ColumnAggregates.this.rowFilter);

            while (c1.hasNext()) {
                int i1 = c1.next();

                int i2 = f1.resolveRow(i1);
                // Rows whose parent row id ProbeConstants marks as ignored add nothing.
                if (ProbeConstants.shouldIgnoreRow(i2)) {
                    continue;
                }

                for (Column c2 : node.getGenericColumns()) {
                    if (c2.isLikeInterval()) {
                        long v1 = c2.getValue(i1);
                        String n1 = c2.getName();

                        for (AggregateKind k1 : a1) {
                            // The name must match one built by ChildAggregator, otherwise indexOf
                            // throws.
                            int i3 = indexOf(d9, node.getName() + "." + n1 + k1.suffix);
                            addValue(d9, i2, i3, k1, v1);
                        }
                    }
                }

                int i4 = indexOf(d9, node.getName() + CNT.suffix);
                // Each child row adds 1 to the parent's count column.
                addValue(d9, i2, i4, CNT, 1);

                // Nested aggregates roll up one more level, each using its own kind.
                for (AggregateColumn c4 : getAggregates(node)) {
                    long v2 = c4.getValue(i1);
                    int i5 = indexOf(d9, node.getName() + "." + c4.myName);
                    addValue(d9, i2, i5, c4.kind, v2);
                }
            }
        }
    }

    /**
     * Creates total fields for every ancestor of a table that has an end column. Self-time fields
     * are created only when no row filter is set.
     */
    final class SelfTimeAggregator implements HierarchyTree.Visitor {
        @Override
        public void visit(EventTable node, ArrayList<EventTable> children) {
            if (node.hasEndColumn()) {
                EventTable d1 = node.getParentTable();
                while (d1 != null) {
                    if (!nodeTotals.containsKey(d1)) {
                        nodeTotals.put(d1, new AggregateTimeField(d1, totalsArray));
                    }

                    d1 = d1.getParentTable();
                }
            }

            if (rowFilter == null) {
                EventTable d2 = node.getParentTable();
                while (d2 != null) {
                    if (!selfTimeTotals.containsKey(d2)) {
                        selfTimeTotals.put(d2, new LifeTimeField(d2, selfTimes));
                    }

                    d2 = d2.getParentTable();
                }
            }

            EventTable d3 = node.getParentTable();
            ForeignKeyField f1 = node.getParent();

            IndexCursor c1 = myDb.getRowIteratorFor(node, ColumnAggregates.this.rowFilter);

            while (c1.hasNext()) {
                int i1 = c1.next();

                long v1 = node.getDuration(i1);
                totalsArray.put(i1, totalsArray.get(i1) + v1);

                if (d3 != null) {
                    if (f1 == null) {
                        Assertions.unreachable();
                    }

                    int i2 = f1.resolveRow(i1);
                    totalsArray.put(i2, totalsArray.get(i2) + totalsArray.get(i1));
                }

                if (rowFilter == null) {
                    long v2 = node.getEndTimeOrStart(i1);
                    v2 = selfTimes.setAndGet(i1, Math.max(selfTimes.get(i1), v2));

                    if (d3 != null) {
                        int i3 = f1.resolveRow(i1);
                        selfTimes.setAndGet(i3, Math.max(selfTimes.get(i3), v2));
                    }
                }
            }
        }
    }

    /**
     * An unknown table gives the EMPTY array, never null.
     */
    @NotNull
    public AggregateColumn[] getAggregates(EventTable node) {
        AggregateColumn[] d1 = aggregatesByNode.get(node);
        if (d1 == null) {
            AggregateColumn[] d2 = AggregateColumn.EMPTY;
            if (d2 != null) {
                return d2;
            }
        } else if (d1 != null) {
            return d1;
        }

        throw new IllegalStateException("Method must not return null");
    }

    @Nullable
    public AggregateTimeField getNodeTotals(@NotNull EventTable node) {
        return nodeTotals.get(node);
    }

    @Nullable
    public LifeTimeField getSelfTotals(@NotNull EventTable node) {
        // With a filter set, self totals come from the unfiltered stats, because selfTimeTotals is
        // filled only without a filter.
        if (rowFilter != null) {
            return myDb.getStats((AbstractObjectFilter) null).getSelfTotals(node);
        }

        return selfTimeTotals.get(node);
    }

    private AggregateColumn createColumn(EventTable node, String name, AggregateKind kind, boolean suffix) {
        return new AggregateColumn(node, this, !suffix? name : name + kind.suffix, kind);
    }

    /**
     * Linear search by name. Throws RuntimeException if the name is missing.
     */
    public int indexOf(EventTable table, String name) {
        AggregateColumn[] aggregates = getAggregates(table);

        for (int i1 = 0; i1 < aggregates.length; i1++) {
            AggregateColumn a1 = aggregates[i1];
            if (Objects.equals(a1.myName, name)) {
                return i1;
            }
        }

        throw new RuntimeException("no found " + name);
    }

    public long getValue(int row, int column) {
        // A row with nothing accumulated reads 0 in every column.
        long[] a1 = sumCache.get(row);
        return a1 == null? 0 : a1[column];
    }

    private void addValue(EventTable table, int row, int column, AggregateKind kind, long value) {
        long[] a1 = sumCache.get(row);
        if (a1 == null) {
            // Each row's array is created on first write, sized to the table's aggregate count at
            // that time.
            a1 = new long[getAggregates(table).length];
            sumCache.put(row, a1);
        }

        a1[column] = AggregateColumn.accumulate(kind, a1[column], value);
    }

    /**
     * Only range-like, non-duration columns get buckets. Only Min and Max are made, and they are
     * cached per column, e.g. "Size" gives "Size.Min" and "Size.Max".
     */
    public DerivedField[] getBuckets(Column column) {
        if (column.isDurationBased()) {
            Assertions.unreachable();
        }

        if (!column.isRangeLike()) {
            return DerivedField.EMPTY4;
        }

        DerivedField[] resultSet = columnBuckets.get(column);
        if (resultSet == null) {
            ArrayList<DerivedField> buckets = new ArrayList<>();

            for (AggregateKind k1 : AggregateKind.values()) {
                if (k1 == CNT || k1 == SUM) {
                    continue;
                }

                DerivedField d2 = new DerivedField(this, column, column.myName + k1.suffix, k1);
                buckets.add(d2);
            }

            resultSet = buckets.toArray(DerivedField.EMPTY4);
            columnBuckets.put(column, resultSet);
        }

        return resultSet;
    }
}
