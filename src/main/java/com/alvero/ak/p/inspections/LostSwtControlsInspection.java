/*
 * Reports lost SWT controls as one list row per class, with a class column and an object-count
 * column that is also the sort order. createResults builds a LostControlFinder, which scans the
 * scope at construction time. The count shown for each row is the group's total size, which that
 * finder sets to the number of objects. Portable heap dumps get their own unavailable message, and
 * other snapshots defer to the base class.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.export.ReportName;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.heapview.ReferenceTreeNode;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.MathUtil;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class LostSwtControlsInspection extends HeapInspection {
    private static final String NAME = "Lost SWT controls";
    private static final String INSPECTION_NAME = "Lost SWT controls inspection";

    public LostSwtControlsInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart, @NotNull ObjectNode scope, @NotNull InspectionsPanel panel) {
        super(session, NAME, memPart, scope, "lost-swt", panel);
    }

    protected InspectionResultsList createResultsTable() {
        return new LostControlResultTable(getMemPart());
    }

    @Override
    @NotNull
    protected String getUnavailableMessage() {
        if (myDb.isPhd()) {
            return PORTABLE_UNAVAILABLE_MESSAGE;
        }
        return super.getUnavailableMessage();
    }

    @Override
    protected ResultProvider createResults(ObjectNode scope) {
        // Building the finder runs the whole scan, because LostControlFinder does all its work in
        // its constructor.
        return new LostControlFinder(getMemPart(), scope, icons);
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find SWT control instances not accessible from shown UI.\n\nTechnically, it finds instances of org.eclipse.swt.widgets.Control which are not accessible from org.eclipse.swt.widgets.Display.\n\nProblem: possible memory leaks.\nPossible solutions: examine paths to lost objects to see if they really leaked";
    }

    @Override
    protected InspectionOption[] createOptions() {
        return new InspectionOption[]{new DefaultOption()};
    }

    @Override
    protected ResultsListener createResultsView() {
        return createResultsTable();
    }

    private final class LostControlResultTable extends InspectionResultsList {
        public LostControlResultTable(@NotNull HeapSnapshot memPart) {
            super(LostSwtControlsInspection.this.session, memPart, new ReportName(INSPECTION_NAME), "Run inspection to see the results");
        }

        @Override
        protected void addColumns(@NotNull ColumnModel<Item> model) {
            model.addColumn(new ColumnDefinition<Item>("Class", new ItemComparator(heapGraph), new ReferenceTreeNode(LostSwtControlsInspection.this.icons, heapGraph, null)));
            model.addColumnAsSort(new ColumnDefinition<Item>("Objects",
                    new Comparator<Item>() {
                        public int compare(Item o1, Item o2) {
                            // Groups are ordered by total size, which here is the count of lost
                            // objects; any other pair compares as equal.
                            if (o1 instanceof LostControlGroup && o2 instanceof LostControlGroup) {
                                final LostControlGroup g1 = (LostControlGroup) o1;
                                final LostControlGroup g2 = (LostControlGroup) o2;
                                return MathUtil.compareLongs(g1.getTotalSize(), g2.getTotalSize());
                            } else {
                                return 0;
                            }
                        }
                    },
                    new ObjectCountColumn(),
                    "Count of lost controls"));
        }

        private final class ObjectCountColumn extends ColumnCalculator<Item> {
            @Override
            protected void calculate(@NotNull Item item) {
                // Only group rows are expected in this list; any other item is routed to
                // MathUtil.unreachable instead of being given a value.
                if (item instanceof LostControlGroup) {
                    final LostControlGroup topItem = (LostControlGroup) item;
                    // The value is shown as the count of lost controls, because the finder passes
                    // the object count as the size.
                    setValue(topItem.getTotalSize());
                } else {
                    MathUtil.unreachable();
                }
            }
        }
    }

    static final class LostControlGroup extends InspectionResult {
        /**
         * The row text comes from buildDescription with the class and icons, and memberClass is
         * also kept as the result's ClassRef.
         */
        public LostControlGroup(ClassRef memberClass, int[] members, long size, @NotNull Icons icons) {
            super(buildDescription(memberClass, icons), members, size, memberClass);
        }

        @Override
        protected String describeRange(int offset, int count) {
            // The offset is ignored; only the count is labelled, with the noun "object".
            return ValueFormatter.formatWithNoun(count, "object");
        }
    }

}
