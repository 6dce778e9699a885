/*
 * Runs a heap inspection that finds collections which spend the most bytes per stored element, and
 * shows them in a table grouped by collection class. Two numeric options set how many collections
 * each class may keep and the smallest storage size to report. createResults builds an
 * OverheadCalculator from these options and keeps its candidates map. The table's comparators and
 * column calculators look up each row's node id in that map, so results must be created before
 * rows are computed or compared. OverheadGroup rows carry per-class aggregates, and NodeRef rows
 * are individual collections.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class CollectionOverheadInspection extends HeapInspection {
    private static final String TITLE = "Collections with biggest storage overhead";
    private static final String INSPECTION_TITLE = TITLE + " inspection";
    /**
     * Options are created in createOptions and read in createResults, so they are null until
     * createOptions has run.
     */
    private NumberOption maxCollectionCount;
    private NumberOption minCollectionSize;
    /**
     * Maps node id to Candidate for every collection kept in any group; it is replaced on each
     * createResults call and read by the table's column code.
     */
    private IntKeyedMap<OverheadCalculator.Candidate> candidates;

    public CollectionOverheadInspection(@NotNull SessionComponent session,
                                        @NotNull final HeapSnapshot mem,
                                        @NotNull ObjectNode selection,
                                        @NotNull InspectionsPanel parent) {
        super(session, TITLE, mem, selection, "collection-overhead", parent);
    }

    protected InspectionResultsTable createPresenter() {
        return new ResultsPresenter(getMemPart());
    }

    /**
     * Portable Heap Dumps get their own explanation; other unavailable cases fall back to the
     * superclass message.
     */
    @Override
    @NotNull
    protected String getUnavailableMessage() {
        if (myDb.isPhd()) {
            return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
        }
        return super.getUnavailableMessage();
    }

    /**
     * Current option values are read at the moment results are built, so changing an option
     * affects only the next run.
     */
    @Override
    protected ResultProvider createResults(ObjectNode selection) {
        OverheadCalculator result = new OverheadCalculator(selection, maxCollectionCount.getValue(), minCollectionSize.getValue(), icons);
        candidates = result.candidates;
        return result;
    }

    @Override
    @NotNull
    protected String getDescription() {
        return
                "Find collections with biggest memory usage overhead of storing their elements.\n\n" +
                        "Possible solution: change initial capacity, load factor, use different collection class or a more effective collection library.";
    }

    /**
     * Both options reject values below 1 by returning an error string; returning null means the
     * value is accepted.
     */
    @Override
    protected InspectionOption[] createOptions() {
        maxCollectionCount = new NumberOption("Show up to ", 20, " collections of each class with biggest overhead per element",
                "max-collection-count") {
            @Override
            protected String validate(int val) {
                if (val < 1) {
                    return "The value must be 1 or bigger";
                }
                return null;
            }
        };
        minCollectionSize = new NumberOption("Ignore collections using less than ", 1024, " bytes to store their elements",
                "min-collection-size") {
            @Override
            protected String validate(int val) {
                if (val < 1) {
                    return "The value must be 1 or bigger";
                }
                return null;
            }
        };

        return new InspectionOption[] {maxCollectionCount, minCollectionSize};
    }

    /**
     * The results view and the presenter are the same object, so creating the view builds a fresh
     * table bound to the current heap part.
     */
    @Override
    protected ResultsListener createResultsView() {
        return createPresenter();
    }

    private final class ResultsPresenter extends InspectionResultsTable {
        public ResultsPresenter(HeapSnapshot heap) {
            super(CollectionOverheadInspection.this.session, heap, new ReportName(INSPECTION_TITLE),
                "Run inspection to see the results");
        }

        /**
         * Four columns are added, and Bytes per Element is registered as the sort column.
         */
        @Override
        protected void addColumns(@NotNull ColumnModel<Item> m) {
            m.addColumn(new ColumnDefinition<>("Collection", new ItemComparator(heap),
                new ItemNode(CollectionOverheadInspection.this.session.getIcons(), heap)));
            // Rows are compared only with rows of the same kind: groups by their largest ratio,
            // collections by their own ratio from candidates. A mixed pair, or a collection
            // missing from candidates, compares as equal (0).
            m.addColumnAsSort(new ColumnDefinition<>("Bytes per Element", (item1,item2) -> {
                    if (item1 instanceof OverheadGroup && item2 instanceof OverheadGroup) {
                        return MathUtil.compareDouble(((OverheadGroup)item1).maxOverheadRatio, ((OverheadGroup)item2).maxOverheadRatio);
                    } else if (item1 instanceof NodeRef && item2 instanceof NodeRef) {
                        OverheadCalculator.Candidate c1 = candidates.get(((NodeRef) item1).getNodeId());
                        OverheadCalculator.Candidate c2 = candidates.get(((NodeRef) item2).getNodeId());
                        if (c1 != null && c2 != null) {
                            return  MathUtil.compareDouble(c1.overheadRatio, c2.overheadRatio);
                        }
                    }
                    return 0;
                }, new ColumnCalculator<Item>() {
                    @Override
                    protected void calculate(@NotNull Item item) {
                        if (item instanceof OverheadGroup) {
                            double bytes = ((OverheadGroup)item).maxOverheadRatio;
                            // The value holds only the whole part of the ratio, and the suffix
                            // carries the formatted fraction after a dot; for a ratio of 12.5, the
                            // value is 12 and the suffix is "." followed by formatRatio(12.5).
                            setValue((long)bytes);
                            setSuffix("." + MathUtil.formatRatio(bytes));
                        } else if (item instanceof NodeRef) {
                            // Only a NodeRef whose edge index is -1 is looked up, so rows reached
                            // through an edge stay blank in this column.
                            OverheadCalculator.Candidate c = ((NodeRef) item).getEdgeIndex() == -1 ? candidates.get(((NodeRef) item).getNodeId()) : null;
                            if (c != null) {
                                setValue((long)c.overheadRatio);
                                setSuffix("." + MathUtil.formatRatio(c.overheadRatio));
                            }
                        } else {
                            MathUtil.unreachable();
                        }
                    }
                }, "How much memory particular collection uses to store 1 element"));
            // Same pattern as the ratio column but on totalBytes: groups compare their summed
            // totals, and collections compare their own estimated storage.
            m.addColumn(new ColumnDefinition<>("Bytes, Total", (item1,item2) -> {
                    if (item1 instanceof OverheadGroup && item2 instanceof OverheadGroup) {
                        return MathUtil.compareLong(((OverheadGroup)item1).totalBytes, ((OverheadGroup)item2).totalBytes);
                    } else if (item1 instanceof NodeRef && item2 instanceof NodeRef) {
                        OverheadCalculator.Candidate c1 = candidates.get(((NodeRef) item1).getNodeId());
                        OverheadCalculator.Candidate c2 = candidates.get(((NodeRef) item2).getNodeId());
                        if (c1 != null && c2 != null) {
                            return  MathUtil.compareLong(c1.totalBytes, c2.totalBytes);
                        }
                    }
                    return 0;
                }, new ColumnCalculator<Item>() {
                    @Override
                    protected void calculate(@NotNull Item item) {
                        if (item instanceof OverheadGroup) {
                            setValue(((OverheadGroup)item).totalBytes);
                        } else if (item instanceof NodeRef) {
                            OverheadCalculator.Candidate c = ((NodeRef) item).getEdgeIndex() == -1 ? candidates.get(((NodeRef) item).getNodeId()) : null;
                            if (c != null) {
                                setValue(c.totalBytes);
                            }
                        } else {
                            MathUtil.unreachable();
                        }
                    }
                }, "How much memory particular collection uses to store all its elements"));
            // Only groups have a count; collection rows compare as equal and show no value.
            m.addColumn(new ColumnDefinition<>("Count", (item1,item2) -> {
                    if (item1 instanceof OverheadGroup && item2 instanceof OverheadGroup) {
                        return MathUtil.compare(((OverheadGroup)item1).size(), ((OverheadGroup)item2).size());
                    }
                    return 0;
                }, new ColumnCalculator<Item>() {
                    @Override
                    protected void calculate(@NotNull Item item) {
                        if (item instanceof OverheadGroup) {
                            setValue(((OverheadGroup)item).size());
                        }
                    }
                }, "Collection count"));
        }
    }

    /**
     * One table row per normalized collection class, holding the node ids kept for that class and
     * the aggregates shown in the ratio and total columns.
     */
    static final class OverheadGroup extends InspectionResult {
        @SuppressWarnings("FieldCanBeLocal")
        private final double maxOverheadRatio;
        @SuppressWarnings("FieldCanBeLocal")
        private final long   totalBytes;

        public OverheadGroup(@NotNull ClassRef className, int[] nodeIds, @NotNull IntKeyedMap<OverheadCalculator.Candidate> candidates, @NotNull Icons icons) {
            // The node id array doubles as the item list and its length as the item count.
            super(buildDescription(className, icons), nodeIds, nodeIds.length, className);

            // Every id in nodeIds must already be in candidates, since c is dereferenced without a
            // null check; OverheadCalculator puts each id into the map before building the group.
            // For candidates with ratios 6.0 and 9.5 and totals 2048 and 4096, maxOverheadRatio is
            // 9.5 and totalBytes is 6144.
            double maxR = 0;
            long total = 0;
            for (int i:nodeIds) {
                OverheadCalculator.Candidate c = candidates.get(i);
                maxR = Double.max(maxR, c.overheadRatio);
                total += c.totalBytes;
            }
            this.maxOverheadRatio = maxR;
            this.totalBytes = total;
        }

        /**
         * Ignores firstPart and labels the range by lastPart with the noun "collection".
         */
        @Override
        protected String describeRange(int firstPart, int lastPart) {
            return ValueFormatter.formatWithNoun(lastPart, "collection");
        }
    }
}
