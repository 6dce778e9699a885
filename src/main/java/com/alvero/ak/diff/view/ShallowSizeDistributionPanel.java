/*
 * Shows a set of heap objects split into shallow-size buckets in a tree table, with each row
 * giving object count, shallow size and retained size. ShallowSizeGroups builds the rows once, on
 * the first getElements call. It creates eight SizeRange buckets, each holding its own marker from
 * the snapshot, places every object index into exactly one bucket, and then computes per-bucket
 * totals as parallel tasks. Each row keeps its SizeRange in ObjectInfo.payload, read back through
 * rangeOf by the renderer, the sort comparator and the selection action. The constructor registers
 * context values on the panel for the help topic, the selected bucket's objects and the full
 * object set.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.SizeCalculator;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.ReferrerProvider;
import com.alvero.ui.TextStyles;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.Assertions;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ShallowSizeDistributionPanel
        extends JPanel
        implements ComponentSource<ObjectInfo> {
    @NotNull private final HeapSnapshot snapshot;
    @NotNull private final TreeTable<ObjectInfo> table;
    @NotNull private final ObjectNode objects;

    public ShallowSizeDistributionPanel(@NotNull SessionComponent component, @NotNull HeapSnapshot _snapshot,
        @NotNull ObjectNode _objects) {
        super(new GridBagLayout());
        snapshot = _snapshot;
        objects = _objects;
        // Auto-sorting is off, and table settings are stored under the key objects_by_shallow_size
        // in the session's settings registry.
        table = new TreeTableBuilder<ObjectInfo>()
                .withProvider(new ShallowSizeGroups())
                .withName("No objects to show")
                .withSortModeName("Object distribution by shallow size")
                .withHeaderSticky()
                .setAutoSort(false)
                .withSettings(component.getSettingsRegistry(), "objects_by_shallow_size")
                .build();
        add(new TreeScrollPane(table),
            new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
        PopupMenus.setActionGroup(table, MenuBuilder.selectionMenu(component,
            ExpandNodeAction.ExpandMode.NO_EXPAND_FOR_A_LIST));
        // Each context key is bound to a method of this panel, so its value is produced by that
        // method when it is called rather than stored.
        ContextUtil.putValue(this, DataKeys.BindingsKey, this::createViewModes);
        ContextUtil.putValue(this, DataKeys.SelectionKey, this::createShowObjectsAction);
        ContextUtil.putValue(this, DataKeys.ObjectKey, this::getObjects);
    }

    @Override
    public @NotNull JComponent getComponent() {
        return this;
    }

    @Override
    public @NotNull TreeTable<ObjectInfo> getTreeTable() {
        return table;
    }

    /**
     * A size interval that includes its lower bound and excludes its upper bound; a null bound
     * means the interval is open on that side. For example, lower 64 and upper 128 covers shallow
     * sizes 64 to 127. At least one bound must be set.
     */
    private final class SizeRange {
        @Nullable final Integer lowerBound;
        @Nullable final Integer upperBound;
        @NotNull final ObjectNode objects;

        public SizeRange(@Nullable Integer _lowerBound, @Nullable Integer _upperBound) {
            if (_lowerBound == null && _upperBound == null)
                Assertions.unreachable();
            lowerBound = _lowerBound;
            upperBound = _upperBound;
            // Each range gets its own marker from the snapshot; it stays empty until buildRows
            // marks the object indices that fall in the range.
            objects = snapshot.acquireMarker();
        }

        @NotNull
        public String describeRange() {
            StringBuilder result = new StringBuilder();

            // Both bounds give "lower — upper (excl.)", only an upper bound gives "< upper", and
            // only a lower bound gives "≥ lower", each value formatted by
            // ValueFormatter.formatMemory.
            if (lowerBound != null && upperBound != null) {
                result.append(ValueFormatter.formatMemory(lowerBound))
                    .append(" — ")
                    .append(ValueFormatter.formatMemory(upperBound))
                    .append(" (excl.)");
            } else if (lowerBound == null) {
                if (upperBound == null)
                    Assertions.unreachable();
                result.append("< ").append(ValueFormatter.formatMemory(upperBound));
            } else {
                result.append("≥ ").append(ValueFormatter.formatMemory(lowerBound));
            }

            return result.toString();
        }

        /**
         * Writes the same text as describeRange into a cell renderer, with the "(excl.)" suffix in
         * secondary style; the two methods must be kept in step.
         */
        public void appendTo(RowSelectionHandler renderer) {
            if (lowerBound != null && upperBound != null) {
                renderer.appendText(ValueFormatter.formatMemory(lowerBound));
                renderer.appendText(" — ");
                renderer.appendText(ValueFormatter.formatMemory(upperBound));
                renderer.append(" (excl.)", TextStyles.SECONDARY);
            } else if (lowerBound == null) {
                if (upperBound == null)
                    Assertions.unreachable();
                renderer.appendText("< ");
                renderer.appendText(ValueFormatter.formatMemory(upperBound));
            } else {
                renderer.appendText("≥ ");
                renderer.appendText(ValueFormatter.formatMemory(lowerBound));
            }
        }

        /**
         * Used as the sort key of the range column. The bucket with no lower bound sorts as 0,
         * which places it below the 32-byte bucket.
         */
        public long getMinSize() {
            return lowerBound == null ? 0L : lowerBound;
        }
    }

    private @NotNull List<TopicEntry> createViewModes() {
        return List.of(
            new TopicEntry(HelpTopics.SHALLOW_SIZE_VIEW, "Objects by shallow size"));
    }

    private @Nullable IncomingRef createShowObjectsAction() {
        // The provider is built over the table, and its current() result is what this method
        // returns.
        return new ReferrerProvider(table) {
            @Override
            protected IncomingRef createEntry(@NotNull Object userObject) {
                return createAction((ObjectInfo) userObject);
            }

            protected IncomingRef createAction(@NotNull ObjectInfo user) {
                SizeRange range = rangeOf(user);
                // An empty bucket yields no entry, so there is nothing to show for it.
                if (range.objects.isEmpty())
                    return null;
                return new IncomingRef() {
                    @Override
                    public String getTitle() {
                        return "Objects";
                    }

                    @Override
                    public String getDescription() {
                        return "Object(s) with shallow size " + range.describeRange();
                    }

                    @Override
                    public void collect(@NotNull ObjectNode result) {
                        // Adds the bucket's marked objects to the caller's result set.
                        result.union(range.objects);
                    }
                };
            }
        }.current();
    }

    @NotNull
    private ObjectNode getObjects() {
        return objects;
    }

    private final class ShallowSizeGroups extends ObjectInfoList {
        private ObjectInfo[] rows;

        public ShallowSizeGroups() {
            // The predicate handed to the list tests whether the row's bucket holds at least one
            // object.
            super(i -> !rangeOf(i).objects.isEmpty());
            SizeCalculator calculator = snapshot.getSizeCalculator();

            // Totals for the whole object set are handed to the count, shallow and retained cells
            // as their base values.
            int objectCount = objects.getCount();
            long totalShallowSize = calculator.sizeOf(objects);
            long totalRetainedSize = calculator.sizeOfSet(objects);

            CountValueColumn countColumn = new CountValueColumn();
            countColumn.setDelay(objectCount);
            ShallowSizeCell shallowColumn = new ShallowSizeCell();
            shallowColumn.setBaseShallow(totalShallowSize);
            RetainedSizeCell retainedColumn = new RetainedSizeCell();
            retainedColumn.setBaseRetained(totalRetainedSize);

            // The range column sorts by each bucket's lower bound through getMinSize, not by its
            // text.
            addColumn(new ColumnDefinition<ObjectInfo>("Shallow Size Range (bytes)",
                Comparator.comparingLong(descriptor -> ((SizeRange) descriptor.payload).getMinSize()),
                new RowSelectionHandler()));
            addColumn(new ColumnDefinition<ObjectInfo>("Objects", new ClassIdComparator(), countColumn,
                "Number of objects"));
            addColumn(new ColumnDefinition<ObjectInfo>("Shallow Size", new ShallowSizeComparator(), shallowColumn,
                "Shallow size of objects (in bytes)"));
            addColumn(new ColumnDefinition<ObjectInfo>("Retained Size", new RetainedSizeComparator(), retainedColumn,
                "Retained size of objects (in bytes)"));
        }

        @Override
        protected @NotNull Object[] getElements() {
            return buildRows();
        }

        protected @NotNull ObjectInfo[] buildRows() {
            // Rows are built once and cached, so later calls return the same buckets and totals.
            if (rows == null) {
                // These seven boundaries, in bytes, yield eight buckets: below 32, 32–64, 64–128,
                // 128–1024, 1024–4096, 4096–65536, 65536–1048576, and 1048576 or more, each
                // excluding its upper end.
                int[] sizeRanges = new int[] {
                    32,
                    64,
                    128,
                    1024,
                    4096,
                    65536,
                    1024 * 1024
                };
                ArrayList<SizeRange> allRanges = new ArrayList<>();
                for (int i = 0; i < sizeRanges.length; i++) {
                    int rangeMax = sizeRanges[i];

                    // The first bucket has no lower bound; each later one starts where the
                    // previous one ends.
                    allRanges.add(new SizeRange(i == 0
                        ? null
                        : sizeRanges[i - 1], rangeMax));
                }
                // The final bucket has no upper bound and takes every object of 1048576 bytes or
                // more.
                allRanges.add(new SizeRange(sizeRanges[sizeRanges.length - 1], null));
                // largest ranges first, so the first range whose lower bound fits is the right one
                Collections.reverse(allRanges);

                BitMarkerIterator iter = objects.iterator();
                while (iter.advance()) {
                    int index = iter.getMyValue();

                    // Each object index from the set is looked up in the snapshot for its raw
                    // shallow size.
                    long shallow = snapshot.getShallowSizeRaw(index);

                    boolean found = false;
                    for (SizeRange sizeRange : allRanges) {
                        // Buckets are tested from largest to smallest, so the first match is
                        // correct. For a shallow size of 100, the checks against 1048576, 65536,
                        // 4096 and 1024 fail and 64 matches, which marks the object in the 64–128
                        // bucket. The last bucket has a null lower bound and catches all smaller
                        // sizes, so found is always set.
                        if (sizeRange.lowerBound == null || shallow >= sizeRange.lowerBound) {
                            found = true;
                            sizeRange.objects.mark(index);
                            break;
                        }
                    }
                    if (!found)
                        Assertions.unreachable();
                }

                // Each bucket's count, shallow size and set size are computed as a separate task,
                // and the results are gathered into rows.
                ParallelExecutor<ObjectInfo> executor = new ParallelExecutor();
                for (SizeRange sizeRange : allRanges)
                    executor.submitCallable(() -> {
                        ObjectNode objects = sizeRange.objects;
                        int _count = objects.getCount();
                        SizeCalculator calculator = snapshot.getSizeCalculator();

                        // The last two row values are fixed at the minimum int and long values.
                        return new ObjectInfo(sizeRange, _count, calculator.sizeOf(objects),
                            calculator.sizeOfSet(objects), Integer.MIN_VALUE,
                            Long.MIN_VALUE);
                    });
                rows = ObjectInfo.toArray(executor.collectResults());
            }
            return rows;
        }
    }

    @NotNull
    private static SizeRange rangeOf(@NotNull ObjectInfo node) {
        // The payload of every row in this panel must be a SizeRange; any other payload fails the
        // cast.
        return (SizeRange) node.payload;
    }

    private static final class RowSelectionHandler
            extends CellRendererBase<ObjectInfo> {
        @Override
        protected final void render(@NotNull CellContext<? extends ObjectInfo> context) {
            // The range column shows only the bucket's bounds, drawn by SizeRange.appendTo.
            SizeRange range = rangeOf(context.value);
            range.appendTo(this);
        }
    }
}
