/*
 * Builds, for each table in the snapshot hierarchy, the aggregate columns that summarize its child
 * tables' rows, and stores the per-row totals behind them. rebuild walks the tree three times in a
 * fixed order. ChildAggregator defines each table's AggregateColumn list. ValueAggregator adds
 * child row values into long arrays keyed by parent row. SelfTimeAggregator sums durations and
 * tracks the latest end times per row. AggregateColumn and DerivedField read results back through
 * indexOf and getValue. When a row filter is set, rows are iterated through it, and self-time
 * totals come from the unfiltered stats instead.
 */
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

public final class ColumnAggregates {
    @NotNull
    private final SnapshotDatabase myDb;

    @Nullable
    private final AbstractObjectFilter rowFilter;
    /**
     * rebuild does not clear this map, so ChildAggregator can find and reuse the previous
     * AggregateColumn objects by name.
     */
    private final HashMap<EventTable, AggregateColumn[]> aggregatesByNode = new HashMap<>();
    /**
     * Keyed by row id alone, with one array per row, sized to the table's aggregate count when
     * that row is first written.
     */
    private final IntKeyedMap<long[]> sumCache = new IntKeyedMap<>();
    /**
     * Caches the MIN and MAX DerivedField arrays that getBuckets builds, one array per column.
     */
    private final HashMap<Column, DerivedField[]> columnBuckets = new HashMap<>();
    private final HashMap<EventTable, AggregateTimeField> nodeTotals = new HashMap<>();
    /**
     * Summed durations per row, shared with every AggregateTimeField in nodeTotals.
     */
    private final IntLongMap totalsArray = new IntLongMap();
    private final HashMap<EventTable, LifeTimeField> selfTimeTotals = new HashMap<>();

    /**
     * Latest end time per row, shared with every LifeTimeField in selfTimeTotals; it is filled
     * only when there is no row filter.
     */
    private final IntLongMap selfTimes = new IntLongMap();

    public ColumnAggregates(@NotNull SnapshotDatabase db, @Nullable AbstractObjectFilter rowFilter) {
        myDb = db;
        this.rowFilter = rowFilter;
        // All aggregates are computed at construction, so getters work as soon as the object
        // exists.
        rebuild();
    }

    public void rebuild() {
        sumCache.clear();
        nodeTotals.clear();
        totalsArray.clear();

        selfTimeTotals.clear();
        selfTimes.clear();

        // The order matters. ValueAggregator looks up names that ChildAggregator has created, and
        // both read a child's results while handling its parent, so the tree must visit children
        // before their parents.
        HierarchyTree tree = new HierarchyTree(myDb);
        tree.accept(new ChildAggregator());
        tree.accept(new ValueAggregator());
        tree.accept(new SelfTimeAggregator());
    }

    /**
     * Defines each table's aggregate columns from its children's interval-like columns, their row
     * counts, and the aggregates the children themselves carry.
     */
    final class ChildAggregator implements HierarchyTree.Visitor {
        @Override
        public void visit(EventTable node, ArrayList<EventTable> children) {
            // A table with no children gets no aggregates.
            if (children == null) {
                aggregatesByNode.put(node, AggregateColumn.EMPTY);
                return;
            }

            ArrayList<AggregateColumn> columns = new ArrayList<>();
            // The list from the previous rebuild, searched so that surviving columns keep their
            // identity.
            AggregateColumn[] existing = getAggregates(node);

            for (EventTable child : children) {
                String prefix = child.getName() + ".";

                for (Column column : child.getGenericColumns()) {
                    // For a child "Call" with an interval column "Time", the parent gets
                    // "Call.Time", "Call.Time.Min" and "Call.Time.Max".
                    if (column.isLikeInterval()) {
                        addUnique(columns, existing, createColumn(node, prefix + column.myName, SUM, true));
                        addUnique(columns, existing, createColumn(node, prefix + column.myName, MIN, true));
                        addUnique(columns, existing, createColumn(node, prefix + column.myName, MAX, true));
                    }
                }

                // The row count of this child, for example "Call.Count".
                addUnique(columns, existing, createColumn(node, child.getName(), CNT, true));

                // Each child aggregate moves up one level with the child name in front and its
                // kind kept. For example, "Call.Time.Min" on child "Sub" becomes
                // "Sub.Call.Time.Min". Passing false stops the suffix from being added a second
                // time.
                for (AggregateColumn childAggregate : getAggregates(child)) {
                    addUnique(columns, existing, createColumn(node, prefix + childAggregate.myName, childAggregate.kind, false));
                }
            }

            aggregatesByNode.put(node, columns.toArray(AggregateColumn.EMPTY));
        }

        /**
         * If an old column has the same name, it is reused and its cached index is reset, because
         * its position in the new list may differ. Otherwise the new column is added.
         */
        private void addUnique(
                ArrayList<AggregateColumn> aggregates, @Nullable AggregateColumn[] existing, AggregateColumn aggregate
        ) {
            if (existing != null) {
                for (AggregateColumn current : existing) {
                    if (aggregate.myName.equals(current.myName)) {
                        current.myIndex = -1;
                        aggregates.add(current);
                        return;
                    }
                }
            }

            aggregates.add(aggregate);
        }
    }

    /**
     * Pushes each row of a non-root table into the sum array of its parent row, using the names
     * that ChildAggregator built.
     */
    final class ValueAggregator implements HierarchyTree.Visitor {
        @Override
        public void visit(EventTable node, ArrayList<EventTable> children) {
            EventTable parent = node.getParentTable();
            if (parent == null) {
                return;
            }

            ForeignKeyField parentKey = node.requireParent();

            AggregateKind[] kinds = new AggregateKind[]{SUM, MIN, MAX};

            IndexCursor rows = myDb.getRowIteratorFor(node, ColumnAggregates.this.rowFilter);

            while (rows.hasNext()) {
                int row = rows.next();

                int parentRow = parentKey.resolveRow(row);
                // Parent rows that ProbeConstants marks as ignorable get no contributions.
                if (ProbeConstants.shouldIgnoreRow(parentRow)) {
                    continue;
                }

                for (Column column : node.getGenericColumns()) {
                    if (column.isLikeInterval()) {
                        long value = column.getValue(row);
                        String columnName = column.getName();

                        for (AggregateKind kind : kinds) {
                            // The name must match ChildAggregator's exactly, or indexOf throws.
                            // SUM adds no suffix, so it maps to "Call.Time".
                            int index = indexOf(parent, node.getName() + "." + columnName + kind.suffix);
                            addValue(parent, parentRow, index, kind, value);
                        }
                    }
                }

                int countIndex = indexOf(parent, node.getName() + CNT.suffix);
                // Each child row adds 1 to the parent's count.
                addValue(parent, parentRow, countIndex, CNT, 1);

                for (AggregateColumn aggregate : getAggregates(node)) {
                    // This reads the child row's own sums, which are complete only if the child's
                    // children have already been visited.
                    long aggregateValue = aggregate.getValue(row);
                    int aggregateIndex = indexOf(parent, node.getName() + "." + aggregate.myName);
                    addValue(parent, parentRow, aggregateIndex, aggregate.kind, aggregateValue);
                }
            }
        }
    }

    /**
     * For each row, sums its duration plus its descendants' totals, and tracks the latest end time
     * among itself and its descendants. Each result is then carried up to the parent row.
     */
    final class SelfTimeAggregator implements HierarchyTree.Visitor {
        @Override
        public void visit(EventTable node, ArrayList<EventTable> children) {
            // Tables with an end column make every ancestor expose an AggregateTimeField backed by
            // the shared totalsArray.
            if (node.hasEndColumn()) {
                EventTable ancestor = node.getParentTable();
                while (ancestor != null) {
                    if (!nodeTotals.containsKey(ancestor)) {
                        nodeTotals.put(ancestor, new AggregateTimeField(ancestor, totalsArray));
                    }

                    ancestor = ancestor.getParentTable();
                }
            }

            // Self-time views exist only without a filter; getSelfTotals covers the filtered case.
            if (rowFilter == null) {
                EventTable ancestor = node.getParentTable();
                while (ancestor != null) {
                    if (!selfTimeTotals.containsKey(ancestor)) {
                        selfTimeTotals.put(ancestor, new LifeTimeField(ancestor, selfTimes));
                    }

                    ancestor = ancestor.getParentTable();
                }
            }

            EventTable parent = node.getParentTable();
            ForeignKeyField parentKey = node.getParent();

            IndexCursor rows = myDb.getRowIteratorFor(node, ColumnAggregates.this.rowFilter);

            while (rows.hasNext()) {
                int row = rows.next();

                long duration = node.getDuration(row);
                // The row's total may already hold sums pushed up by its children, so its own
                // duration is added on top of them.
                totalsArray.put(row, totalsArray.get(row) + duration);

                if (parent != null) {
                    if (parentKey == null) {
                        Assertions.unreachable();
                    }

                    int parentRow = parentKey.resolveRow(row);
                    // The parent receives the row's whole total. For example, own duration 5 plus
                    // 3 from children adds 8 to the parent row.
                    totalsArray.put(parentRow, totalsArray.get(parentRow) + totalsArray.get(row));
                }

                if (rowFilter == null) {
                    long endTime = node.getEndTimeOrStart(row);
                    // setAndGet returns the stored maximum, so the parent gets the latest end time
                    // among this row and its descendants, not only the row's own end time.
                    endTime = selfTimes.setAndGet(row, Math.max(selfTimes.get(row), endTime));

                    if (parent != null) {
                        int parentRow = parentKey.resolveRow(row);
                        selfTimes.setAndGet(parentRow, Math.max(selfTimes.get(parentRow), endTime));
                    }
                }
            }
        }
    }

    /**
     * Tables that were never visited get the shared empty array instead of null.
     */
    @NotNull
    public AggregateColumn[] getAggregates(EventTable node) {
        AggregateColumn[] aggregates = aggregatesByNode.get(node);
        if (aggregates == null) {
            AggregateColumn[] empty = AggregateColumn.EMPTY;
            if (empty != null) {
                return empty;
            }
        } else if (aggregates != null) {
            return aggregates;
        }

        throw new IllegalStateException("Method must not return null");
    }

    @Nullable
    public AggregateTimeField getNodeTotals(@NotNull EventTable node) {
        return nodeTotals.get(node);
    }

    @Nullable
    public LifeTimeField getSelfTotals(@NotNull EventTable node) {
        // With a filter, selfTimeTotals stays empty, so the answer comes from the database's
        // unfiltered stats.
        if (rowFilter != null) {
            return myDb.getStats((AbstractObjectFilter) null).getSelfTotals(node);
        }

        return selfTimeTotals.get(node);
    }

    /**
     * When suffix is true, the kind's suffix is added, so "Call.Time" with MIN becomes
     * "Call.Time.Min". When it is false, the name is used as given.
     */
    private AggregateColumn createColumn(EventTable node, String name, AggregateKind kind, boolean suffix) {
        return new AggregateColumn(node, this, !suffix? name : name + kind.suffix, kind);
    }

    /**
     * A linear search by name over the table's aggregate list. It throws when the name is absent
     * instead of returning -1.
     */
    public int indexOf(EventTable table, String name) {
        AggregateColumn[] aggregates = getAggregates(table);

        for (int i = 0; i < aggregates.length; i++) {
            AggregateColumn aggregate = aggregates[i];
            if (Objects.equals(aggregate.myName, name)) {
                return i;
            }
        }

        throw new RuntimeException("no found " + name);
    }

    /**
     * Rows with no recorded child values read as 0 for every column.
     */
    public long getValue(int row, int column) {
        long[] sums = sumCache.get(row);
        return sums == null? 0 : sums[column];
    }

    /**
     * The array is sized at its first write from the table's aggregate count, so the aggregates
     * must be defined before any value is added.
     */
    private void addValue(EventTable table, int row, int column, AggregateKind kind, long value) {
        long[] sums = sumCache.get(row);
        if (sums == null) {
            sums = new long[getAggregates(table).length];
            sumCache.put(row, sums);
        }

        sums[column] = AggregateColumn.accumulate(kind, sums[column], value);
    }

    /**
     * Returns MIN and MAX derived fields for a range-like column, built once and cached per
     * column. Columns that are not range-like get an empty array.
     */
    public DerivedField[] getBuckets(Column column) {
        if (column.isDurationBased()) {
            Assertions.unreachable();
        }

        if (!column.isRangeLike()) {
            return DerivedField.EMPTY;
        }

        DerivedField[] resultSet = columnBuckets.get(column);
        if (resultSet == null) {
            ArrayList<DerivedField> buckets = new ArrayList<>();

            for (AggregateKind kind : AggregateKind.values()) {
                // CNT and SUM are skipped, so only MIN and MAX buckets are created, in enum order.
                if (kind == CNT || kind == SUM) {
                    continue;
                }

                DerivedField bucket = new DerivedField(this, column, column.myName + kind.suffix, kind);
                buckets.add(bucket);
            }

            resultSet = buckets.toArray(DerivedField.EMPTY);
            columnBuckets.put(column, resultSet);
        }

        return resultSet;
    }
}
