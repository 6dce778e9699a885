/*
 * Tree table model over the exception records, with a Name column plus one count column per
 * metric, sorted by the first count column by default. Rows are built on demand: computeRows(null)
 * gives the roots, and expanding a row queries the store with that row's method and class.
 * Depending on grouping and depth, the child rows list either classes or methods. A row with both
 * a method and a class is a leaf, and in flat mode every row is a leaf with no children. The
 * panel's caught-hidden flag is passed as hideTrivial to both the row queries and the counts.
 */
package com.alvero.exceptions;

import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.heap.stats.ClassKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.UnorderedPair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class ExceptionTableModelBase extends AbstractTreeModel {

    @NotNull
    private final SnapshotDatabase myDb;

    @NotNull
    private final ExceptionsPanel grouping;

    public ExceptionTableModelBase(@NotNull SnapshotDatabase db,
                                   @NotNull ExceptionsPanel treeGroupingHandler,
                                   @NotNull ExceptionCountMetric[] countFields,
                                   @NotNull CellRendererBase<ExceptionRow> nameRenderer) {
        super(ExceptionRow.EMPTY);

        Assertions.checkNotNullElements(countFields);

        myDb = db;
        grouping = treeGroupingHandler;

        addColumn(new ColumnDefinition<ExceptionRow>(
                "Name",
                (a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()),
                nameRenderer
        ));

        for (ExceptionCountMetric countField : countFields) {
            addColumn(new ColumnDefinition<ExceptionRow>(
                    countField,
                    new ColumnComparator(countField),
                    new ColumnRenderer(countField, countFields.length != 1)
            ));
        }

        // Column 0 is Name, so index 1 is the first count column, and countFields must therefore
        // hold at least one metric.
        setSortColumn(getColumnModel().getColumn(1));
    }

    protected abstract boolean isFlat();

    @NotNull
    protected ExceptionRow[] getRootRows() {

        final ExceptionRow[] rows = computeRows(null);
        if (rows == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return rows;
    }

    @NotNull
    protected ExceptionRow[] getChildRows(@NotNull ExceptionRow parentRow) {

        if (parentRow == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        final ExceptionRow[] rows = computeRows(parentRow);
        if (rows == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return rows;
    }

    @NotNull
    private ExceptionRow[] computeRows(@Nullable ExceptionRow parentRow) {

        // In flat mode no row is given children.
        if (isFlat() && parentRow != null) {
            ExceptionRow[] emptyRows = ExceptionRow.EMPTY;
            if (emptyRows == null) {
                throw new IllegalStateException("Method must not return null");
            } else {
                return emptyRows;
            }
        } else {
            ProfiledThread parentMethod = parentRow != null ? parentRow.method : null;
            ClassKey parentClass = parentRow != null ? parentRow.location : null;

            // A row fixed to both a method and a class is the bottom level of the tree.
            if (parentMethod != null && parentClass != null) {
                ExceptionRow[] emptyRows = ExceptionRow.EMPTY;
                if (emptyRows == null) {
                    throw new IllegalStateException("Method must not return null");
                } else {
                    return emptyRows;
                }
            } else {
                ExceptionStore store = myDb.getInstanceInfos();
                ArrayList<ExceptionRecord> records = store.getFilteredRecords(parentMethod, parentClass, isGroupingEnabled());

                // build selects listing classes. It is true at the root when grouped by class, and
                // below a root row when grouped by method. When grouped by class, the root lists
                // classes and each class row lists methods. When grouped by method, the root lists
                // methods and each method row lists classes.
                boolean build = grouping.isGroupedByClass() == (parentMethod == null && parentClass == null);

                ArrayList<ExceptionRow> result = new ArrayList();
                Iterator iterator;
                ProfiledThread method;
                if (build) {
                    HashSet<ClassKey> classes = ExceptionStore.collectClassValues(records);
                    iterator = classes.iterator();

                    while (iterator.hasNext()) {
                        ClassKey clazz = (ClassKey) iterator.next();
                        // The row keeps the parent's method, so under a method row it carries both
                        // sides and becomes a leaf.
                        result.add(new ExceptionRow(clazz, parentMethod, true));
                    }
                } else {
                    HashSet<ProfiledThread> methods = ExceptionStore.collectMethods(records);
                    iterator = methods.iterator();

                    while (iterator.hasNext()) {
                        method = (ProfiledThread) iterator.next();
                        // The row keeps the parent's class, so under a class row it carries both
                        // sides and becomes a leaf.
                        result.add(new ExceptionRow(parentClass, method, false));
                    }
                }
                // Rows come out in HashSet iteration order and are not sorted here.
                ExceptionRow[] rows = result.toArray(ExceptionRow.EMPTY);

                if (rows == null) {
                    throw new IllegalStateException("Method must not return null");
                } else {
                    return rows;
                }
            }
        }
    }

    public final void addRowGroupKeys(@NotNull HashSet<Object> resultSet, @NotNull ExceptionRow row) {

        if (resultSet == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (row == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        resultSet.add(new UnorderedPair(row.method, null));
        resultSet.add(new UnorderedPair(row.location, null));
    }

    @NotNull
    public final Object getKey(@NotNull ExceptionRow item) {

        if (item == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        // The key is built from the method and class alone, so two rows with the same pair share a
        // key whatever their byMethod value.
        return new UnorderedPair(item.method, item.location);
    }

    protected final boolean isRowValid(@NotNull ExceptionRow object) {

        if (object == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        // Also used as the leaf test: every row is a leaf in flat mode, and otherwise only rows
        // with both sides set are leaves.
        return isFlat() || object.location != null && object.method != null;
    }

    private boolean isGroupingEnabled() {

        // The panel's caught-hidden flag serves as the hideTrivial filter for both the row sets
        // and the counts.
        return grouping.isCaughtHidden();
    }

    @NotNull
    @Override
    public Object getKey(@NotNull Object item) {

        if (item == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        final Object result = getKey((ExceptionRow) item);

        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return result;
        }
    }

    @Override
    public void collectChildKeys(@NotNull HashSet resultSet, @NotNull Object item) {

        if (resultSet == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (item == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        addRowGroupKeys(resultSet, (ExceptionRow) item);
    }

    @Override
    public boolean isLeaf(@NotNull Object item) {

        if (item == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        return isRowValid((ExceptionRow) item);
    }

    @NotNull
    @Override
    protected Object[] childrenOf(@NotNull Object item) {

        if (item == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        final Object[] children = getChildRows((ExceptionRow) item);
        if (children == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return children;
        }
    }

    @NotNull
    @Override
    protected Object[] getElements() {

        final Object[] children = getRootRows();
        if (children == null) {
            throw new IllegalStateException("Method must not return null");
        } else {
            return children;
        }
    }

    private final class ColumnComparator implements Comparator {

        private final ExceptionCountMetric column;

        public ColumnComparator(ExceptionCountMetric column) {

            this.column = column;
        }

        public int compareValues(ExceptionRow a, ExceptionRow b) {

            // Each comparison queries the store for both rows. After the first lookup for a key,
            // the counts come from the store's cached map until the source's mod count changes.
            return MathUtil.compare(a.getValue(column, ExceptionTableModelBase.this.isGroupingEnabled()),
                    b.getValue(column, ExceptionTableModelBase.this.isGroupingEnabled()));
        }

        @Override
        public int compare(Object a, Object b) {

            return this.compareValues((ExceptionRow) a, (ExceptionRow) b);
        }
    }

    private final class ColumnRenderer extends ColumnCalculator {

        private final ExceptionCountMetric column;

        private final boolean multiColumn;

        public ColumnRenderer(ExceptionCountMetric column, boolean multiColumn) {

            super(column.getValueMode());
            this.column = column;
            this.multiColumn = multiColumn;
        }

        protected void setCellValue(@NotNull ExceptionRow item) {
            if (item == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            } else {
                // The value and the total are both divided by the metric's ratio using long
                // division, so remainders are dropped. For example, 1500 with a ratio of 1000
                // shows as 1.
                long ratio = column.getRatio();
                setValue(item.getValue(column, ExceptionTableModelBase.this.isGroupingEnabled()) / ratio);
                if (!multiColumn) {
                    // With a single metric, the total is the store's total count, which covers
                    // every loaded record even when caught-hidden filtering lowers the row values.
                    this.setTotal(column.getDefaultValue() / ratio);
                }
            }
        }

        @Override
        protected void calculate(@NotNull Object item) {

            if (item == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }

            setCellValue((ExceptionRow) item);
        }
    }
}
