/*
 * Lists OSGi bundle class loader objects as result rows, grouped under a signature, with columns
 * for name, loader count and retained size, sorted by retained size. createOptions must run before
 * createResults, because createResults reads the checkbox that createOptions creates. That
 * checkbox decides whether the finder also returns loaders it does not treat as leaked. Portable
 * heap dumps get their own unavailable message, and every other kind of snapshot defers to the
 * base class.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.StyledText;
import com.alvero.export.ReportName;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.MathUtil;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class LeakedOsgiLoadersInspection extends HeapInspection {
    private static final String NAME = "Leaked OSGi bundle class loaders";
    private static final String INSPECTION_NAME = "Leaked OSGi bundle class loaders inspection";

    /**
     * Null until createOptions assigns it, so createResults depends on the options having been
     * built first.
     */
    private DefaultOption showNonLeakedOption;

    public LeakedOsgiLoadersInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart, @NotNull ObjectNode scope, @NotNull InspectionsPanel panel) {
        super(session, NAME, memPart, scope, "leaked-osgi-loaders", panel);
    }

    protected InspectionResultsTable createResultsTable() {
        return new LoaderResultTable(getMemPart());
    }

    @Override
    @NotNull
    protected String getUnavailableMessage() {
        // Only portable heap dumps are handled here; HPROF and other cases fall through to the
        // inherited message.
        if (myDb.isPhd()) {
            return PORTABLE_UNAVAILABLE_MESSAGE;
        }
        return super.getUnavailableMessage();
    }

    @Override
    protected ResultProvider createResults(ObjectNode scope) {
        // The checkbox state is read when results are created, so changing it afterwards has no
        // effect until the inspection runs again.
        return new OsgiLoaderLeakFinder(scope, showNonLeakedOption.isSelected());
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find OSGi bundle class loaders not associated with any current bundle revision.\n" +
                "Possible problem: such loaders, along with all classes they loaded, are likely memory leaks." +
                " They can appear if after unloading a bundle external references to its objects are left.\n" +
                "Possible solution: ensure your application leaves no references to bundle objects after the bundle is unloaded.";
    }

    @Override
    protected InspectionOption[] createOptions() {
        // Defaults to false, so only leaked loaders are shown unless the user opts in.
        showNonLeakedOption = new DefaultOption("leaked-osgi-loaders-show-non-leaked",
        "Show legitimate (i.e. non-leaked) loaders too{n}", false);
        return new InspectionOption[] {showNonLeakedOption};
    }

    @Override
    protected ResultsListener createResultsView() {
        return createResultsTable();
    }

    private final class LoaderResultTable extends InspectionResultsTable {
        public LoaderResultTable(HeapSnapshot memPart) {
            super(LeakedOsgiLoadersInspection.this.session, memPart, new ReportName(INSPECTION_NAME), "Run inspection to see the results");
        }

        @Override
        protected void addColumns(@NotNull ColumnModel<Item> model) {
            model.addColumn(new ColumnDefinition<Item>("Name", new ItemComparator(heap), new ItemNode(LeakedOsgiLoadersInspection.this.icons, heap)));

            model.addColumn(
                    new ColumnDefinition<Item>("Loaders",
                            new Comparator<Item>() {
                                public int compare(Item o1, Item o2) {
                                    // Only two loader groups are ordered, by how many loaders each
                                    // holds; any other pair, such as a group and one of its child
                                    // references, compares as equal.
                                    if (o1 instanceof LoaderGroup && o2 instanceof LoaderGroup) {
                                        final LoaderGroup loaderGroup1 = (LoaderGroup) o1;
                                        final LoaderGroup loaderGroup2 = (LoaderGroup) o2;
                                        return MathUtil.compare(loaderGroup1.classLoaderCount, loaderGroup2.classLoaderCount);
                                    }
                                    return 0;
                                }
                            },
                            new ColumnCalculator<Item>() {
                                @Override
                                protected void calculate(@NotNull Item path) {
                                    // Rows that are not groups never call setValue, so they get no
                                    // count.
                                    if (path instanceof LoaderGroup) {
                                        LoaderGroup lg = (LoaderGroup) path;
                                        setValue(lg.classLoaderCount);
                                    }
                                }
                            },
                            "Class loader count"));
            model.addColumnAsSort(new ColumnDefinition<Item>("Retained Size", new Comparator<Item>() {
                public int compare(Item o1, Item o2) {
                    final long s1 = sizeOf(o1);
                    final long s2 = sizeOf(o2);
                    // Sizes are compared only when both are positive and both rows have the same
                    // runtime class. For example, a LoaderGroup against a NodeRef, or any row for
                    // which sizeOf gives -1, compares as 0 and is not reordered by size.
                    if (s1 > 0 && s2 > 0 && o1.getClass() == o2.getClass()) {
                        return MathUtil.compareLongs(s1, s2);
                    }
                    return 0;
                }
            }, new RetainedSizeColumn(), "Retained size of the loader(s), bytes"));
        }


        private final class RetainedSizeColumn extends ColumnCalculator<Item> {
            /**
             * Only root rows and group rows get a size; a size of 0 or less also leaves the cell
             * without a value.
             */
            @Override
            protected void calculate(@NotNull Item path) {
                if (path instanceof NodeRef && ((NodeRef) path).getEdgeIndex() >= 0) {
                    // display nothing for expanded nodes except for the root node
                    return;
                }
                final long size = sizeOf(path);
                if (size > 0) {
                    setValue(size);
                }
            }
        }

        /**
         * A group reports the total size it was built with, and a reference row reports the raw
         * retained size of the node it points to. Any other item gives -1, which both the
         * comparator and RetainedSizeColumn treat as "no size".
         */
        private long sizeOf(Item path) {
            if (path instanceof LoaderGroup) {
                final LoaderGroup lg = (LoaderGroup) path;
                return lg.getTotalSize();
            }
            if (path instanceof NodeRef) {
                NodeRef parent = (NodeRef) path;
                return heap.getRetainedSizeRaw(parent.getNodeId());
            }
            return -1;
        }
    }

    /**
     * One result row that holds the ids of class loader objects sharing a signature. It passes a
     * null ClassRef to the base result, so the row is keyed only by its styled signature text.
     */
    static class LoaderGroup extends InspectionResult {
        final int classLoaderCount;

        public LoaderGroup(@NotNull String signature, @NotNull int[] members, long totalSize) {
            super(new StyledText(signature), members, totalSize, null);
            // The count is the number of member ids; for example, three loader ids give a
            // "Loaders" value of 3 whatever totalSize holds.
            classLoaderCount = members.length;
        }

        @Override
        protected final String describeRange(int offset, int count) {
            // The offset is ignored; only the size of the range is labelled, with the noun
            // "loader" formatted by ValueFormatter.
            return ValueFormatter.formatWithNoun(count, "loader");
        }
    }
}
