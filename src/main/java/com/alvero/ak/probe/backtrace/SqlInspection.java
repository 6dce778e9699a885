/*
 * Base for SQL inspections that show their results in a BackTraceInspector. createComponent builds
 * the view and lets a subclass add columns through configureView. getCount then clears the view,
 * asks collectItems for results and pushes them back, so the view must exist first. The protected
 * helpers scan event tables of the snapshot for matching or long-running rows, for resources
 * closed from finalize(), and for resource sets built by ResourceVisitor passes over the Open and
 * Close child tables. Results are InspectionItem trees made of InstanceItem leaves, each a table
 * row, and ItemGroup nodes.
 */
package com.alvero.ak.probe.backtrace;

import com.alvero.collections.primitive.IntSet;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.ForeignKeyField;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.util.Checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SqlInspection extends Inspection {

    private BackTraceInspector view;


    public SqlInspection(@NotNull SessionComponent sessionComponent, String name, String id,
                         SnapshotDatabase db, InspectionsPanel panel)
    {
        super(sessionComponent, name, db, id, panel);
    }

    @Override
    @NotNull
    protected final JComponent createComponent() {
        // view is assigned only here, and getResultsPane and getCount read it, so createComponent
        // must run before either of them.
        view = new BackTraceInspector(session, myDb, getId(), "Run inspection to see the results");
        configureView(view);
        view.setupEvents();
        return view.createComponent();
    }

    protected abstract void configureView(BackTraceInspector view);

    @Override
    @NotNull
    protected final LabeledScrollPane getResultsPane() {
        return view.getRowTable();
    }

    @Override
    protected final int getCount(boolean selected) {
        if (!isSnapshotCompatible(myDb)) {
            return 0;
        }
        // The view is emptied before collectItems runs and refilled with the new list afterwards.
        // The count returned is the number of top-level items, so a group counts once.
        view.setSelection(new ArrayList<>());
        ArrayList<InspectionItem> items = new ArrayList<>();
        collectItems(items);
        view.setSelection(items);
        return items.size();
    }

    protected abstract void collectItems(@NotNull ArrayList<InspectionItem> items);

    protected final boolean isSnapshotCompatible(@NotNull SnapshotDatabase myDb) {
        return true;
    }

    @Override
    @NotNull
    protected String getUnavailableMessage() {
        if (!isSnapshotCompatible(myDb)) {
            return "This inspection is unavailable for the snapshot captured with an older version of the profiler (" +
                    myDb.getHeader().getCreatedBy() + ")";
        }
        return super.getUnavailableMessage();
    }

    @Override
    protected final Inspection.InspectionOption[] createOptions() {
        // SQL inspections offer no options, and since this method is final, subclasses cannot add
        // any.
        return new Inspection.InspectionOption[] {
        };
    }

    protected final void collectMatching(EventTable table, ArrayList<InspectionItem> items, IndexFilter indexFilter)
    {
        if (table == null) {
            return;
        }
        IndexCursor cursor = myDb.getRowIterator(table);
        while (cursor.hasNext()) {
            int index = cursor.next();
            // Zero-duration rows are excluded before the filter is consulted.
            if (!table.hasZeroDuration(index) && indexFilter.accepts(index)) {
                items.add(new InstanceItem(table, index));
            }
        }
    }

    // Reports resources whose close event was issued from a finalize() method
    // of one of the given classes, or of any class if none are given.
    protected final void collectFinalizers(@NotNull String typeName, ArrayList<InspectionItem> items,
                                           @NotNull String... resourceTypes)
    {
        // With no resource types given, the set is empty, which the visitor treats as accepting a
        // finalize() of any class.
        HashSet<String> expectedResourceTypes = new HashSet<>(Arrays.asList(resourceTypes));
        new ResourceVisitor(myDb, typeName, "Close") {
            @Override
            protected void visitResource(@NotNull EventTable resourceTable, @NotNull EventTable closeTable,
                                         int resourceId, int closeEventId)
            {
                // The walk goes from the close event's own frame up through parent frames until
                // the id is no longer positive. A finalize() frame of a class outside the expected
                // set does not stop it, so a finalize() further up can still match.
                int frameId = closeTable.getFrameValue(closeEventId);
                while (frameId > 0) {
                    MethodInfo method = myDb.getMethodChecked(frameId);
                    if ("finalize".equals(method.getName()) && "()".equals(method.getSignatureRef().getDescriptor())) {
                        if (expectedResourceTypes.isEmpty() || expectedResourceTypes.contains(method.getClassRef().getFullName())) {
                            // break ends the walk after one match, but a resource with several
                            // matching Close events is added once for each such event.
                            items.add(new InstanceItem(resourceTable, resourceId));
                            break;
                        }
                    }
                    frameId = myDb.getFrameParent(frameId);
                }
            }
        };
    }

    protected final void collectUnclosedResources(@NotNull String typeName, ArrayList<InspectionItem> items) {
        collectUnclosed(typeName, "Open", "Close", items);
    }

    protected final void collectUnclosed(@NotNull String typeName, @NotNull String openName,
                                         @NotNull String closeName, ArrayList<InspectionItem> items)
    {
        EventTable table = myDb.findTable(typeName);
        if (table == null) {
            return;
        }
        // Starts from every row of the type except those whose Open event failed or took zero
        // time. Any resource with a Close row is then removed, whatever that close's duration.
        IntSet unclosedEventIds = findOpenedNotClosed(myDb, typeName, openName);
        if (unclosedEventIds.isEmpty()) {
            return;
        }
        new ResourceVisitor(myDb, typeName, closeName) {
            @Override
            protected void visitResource(@NotNull EventTable table, @NotNull EventTable resourceTable,
                                         int resourceId, int closeEventId)
            {
                unclosedEventIds.remove(resourceId);
            }
        };
        addResults(table, unclosedEventIds, items);
    }

    private void addResults(EventTable table, IntSet resourceIds, ArrayList<InspectionItem> items) {
        resourceIds.forEachWhile(resourceId -> {
            items.add(new InstanceItem(table, resourceId));
            return true;
        });
    }

    // All resources of the type, except those whose open event has zero duration or an exception.
    private IntSet findOpenedNotClosed(SnapshotDatabase db, String typeName, String openName) {
        IntSet unclosedEventIds = new IntSet();
        EventTable table = db.findTable(typeName);
        if (table == null) {
            return unclosedEventIds;
        }
        IndexCursor cursor = db.getRowIterator(table);
        while (cursor.hasNext()) {
            unclosedEventIds.add(cursor.next());
        }
        new ResourceVisitor(db, typeName, openName) {
            @Override
            protected void visitResource(@NotNull EventTable table, @NotNull EventTable resourceTable,
                                         int resourceId, int openEventId)
            {
                // Here the second parameter is the Open child table, so the duration and exception
                // checks apply to the open event itself.
                if (resourceTable.hasZeroDuration(openEventId) || resourceTable.hasException(openEventId)) {
                    unclosedEventIds.remove(resourceId);
                }
            }
        };
        // A resource with no Open row at all stays in the set.
        return unclosedEventIds;
    }

    protected IntSet findUnclosed(SnapshotDatabase db, String typeName, String closingPostfix) {
        IntSet openedNotClosed = new IntSet();
        if (db.findTable(typeName) == null) {
            return openedNotClosed;
        }
        new ResourceVisitor(db, typeName, closingPostfix) {
            @Override
            protected void visitResource(@NotNull EventTable table, @NotNull EventTable closeTable,
                                         int resourceId, int closeEventId)
            {
                // Child events that took zero time or threw add nothing. A resource is added once
                // it has at least one other such event, and the set ignores repeats.
                if (closeTable.hasZeroDuration(closeEventId) || closeTable.hasException(closeEventId)) {
                    
                } else {
                    openedNotClosed.add(resourceId);
                }
            }
        };
        return openedNotClosed;
    }

    protected final void collectLongRunning(EventTable table, ArrayList<InspectionItem> items, int millis) {
        if (table == null) {
            return;
        }
        // Multiplying by a long keeps large thresholds exact: 3000 ms gives 3,000,000,000 ns,
        // beyond the int range.
        long durationNanos = millis * 1000000L;
        IndexCursor cursor = myDb.getRowIterator(table);
        while (cursor.hasNext()) {
            int index = cursor.next();
            // The threshold is inclusive, and zero-duration rows are skipped before the duration
            // column is read.
            if (!table.hasZeroDuration(index) && table.durationColumn.getValue(index) >= durationNanos) {
                items.add(new InstanceItem(table, index));
            }
        }
    }

    protected final void collectAcrossSubclasses(@NotNull String typeName, ArrayList<InspectionItem> items) {
        IntSet unclosedEventIds = findUnclosed(myDb, typeName, "Open");
        if (unclosedEventIds.isEmpty()) {
            return;
        }
        EventTable table = myDb.findTable(typeName);
        // findUnclosed returns an empty set when the table is missing, so reaching here with a
        // non-empty set implies the table exists.
        if (table == null) {
            Checks.assertionFailed();
        }
        // drop resources that have events in any child table other than Open and Close
        for (EventTable curr : myDb.getTables()) {
            if (curr.getParentTable() == table
                    && !curr.getName().equals("Close")
                    && !curr.getName().equals("Open"))
            {
                ForeignKeyField parent = curr.requireParent();
                IndexCursor cursor = myDb.getRowIterator(curr);
                while (cursor.hasNext()) {
                    int value = cursor.next();
                    unclosedEventIds.remove(parent.resolveRow(value));
                }
            }
        }
        // What remains are resources with a successful Open event and no events in any child table
        // other than Open and Close.
        addResults(table, unclosedEventIds, items);
    }

    public interface IndexFilter {

        boolean accepts(int index);
    }


    public interface InspectionItem {
        @Nullable
        default Row findResource() {
            return null;
        }

        /**
         * A leaf without a resource causes an assertion failure here, so this is for places where
         * a resource must exist.
         */
        @NotNull
        default Row requireResource() {
            Row result = findResource();
            if (result == null) {
                Checks.assertionFailed();
            }
            return result;
        }

        default boolean isLeaf() {
            return true;
        }

        /**
         * Leaves throw here, so isLeaf must be checked first.
         */
        @NotNull
        default InspectionItem[] getChildren() {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * A leaf naming one row of an event table; the row is its own resource.
     */
    public static class InstanceItem extends Row implements InspectionItem {

        public InstanceItem(@NotNull EventTable table, int index) {
            super(table, index);
        }

        @NotNull
        @Override
        public Row findResource() {
            return this;
        }
    }


    /**
     * A non-leaf node whose children array is stored and returned as given, without copying.
     */
    public static abstract class ItemGroup implements InspectionItem {

        final InspectionItem[] children;

        public ItemGroup(InspectionItem[] children) {
            this.children = children;
        }

        @Override
        public boolean isLeaf() {
            return false;
        }

        @NotNull
        @Override
        public InspectionItem[] getChildren() {
            return children;
        }
    }
}
