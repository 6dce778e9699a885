/*
 * Builds the quick-info panel for either one object (a non-zero index) or a set of objects
 * collected from the selected incoming reference (index 0). A marker set from the snapshot is
 * filled with those objects and used to compute shallow and retained sizes. The set is then
 * released in a finally block. For a single object the panel also gets the allocation stack,
 * export buttons and an array or string text view. StackEntry and StackTraceView hold the stack
 * rows and rebuild the tree when the filter box is toggled.
 */
package com.alvero.ak.objects;

import com.alvero.actions.ExportDataAction;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.ad.cache.LabeledNode;
import com.alvero.ak.ad.cache.StackTreeView;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.Fill;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReferrerKey;
import com.alvero.heap.stats.SizeCalculator;
import com.alvero.statistics.UsageStatistics;
import com.alvero.util.ChunkStats;
import com.alvero.util.ProfilerException;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.SettingsRegistry;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuickInfo {
    @NotNull
    public static JPanel createPanel(@NotNull final SessionComponent component, @NotNull final DataContext dataContext) {
        GridBagPanelBuilder builder = new GridBagPanelBuilder(2, 5);
        HeapSnapshot snapshot = DataAccessors.requireSnapshot(dataContext);
        SnapshotDatabase db = snapshot.getDatabase();
        int selectedObject = DataAccessors.getIndex(dataContext);
        // The acquired marker is paired with releaseMarker in the finally block below. It is
        // released even when the empty-selection exception is thrown.
        ObjectNode indices = snapshot.acquireMarker();
        try {
        // Index 0 means no single object is selected, so the objects come from the
        // incoming-reference selection instead.
        if (selectedObject != 0) {
            indices.mark(selectedObject);
            builder.addText("Object class:");
            builder.addText(snapshot.getClassInfoOf(selectedObject).getSignature()).setWeightX(1);

            // The generation row is added only when the snapshot has no external index.
            if (snapshot.externalIndex == null) {
                String genName;
                if (snapshot.hasGenerations()) {
                    int gen = snapshot.getGenerationOr(selectedObject);
                    genName = db.getGenerationName(gen) + " (" + db.getGenerationRange(gen) + ')';
                } else {
                    genName = "not available";
                }
                builder.addText("Object generation:");
                builder.addText(genName);
            }

            // Labels the row "address" only when the snapshot is id-addressable and the address is
            // non-zero; the value comes from getDisplayName either way.
            if (snapshot.isIdAddressable() && snapshot.getObjectAddress(selectedObject) != 0L) {
                builder.addText("Object address:");
            } else {
                builder.addText("Object index:");
            }
            builder.addText(snapshot.getDisplayName(selectedObject));
        } else {
            IncomingRef ref = dataContext.requireValue(DataKeys.SelectionKey);
            builder.addSpanningText(ref.getDescription()).setWeightX(1);
            // collect fills the marker. If it stays empty, a ProfilerException is thrown, and the
            // finally block still releases the marker.
            ref.collect(indices);
            if (indices.isEmpty()) {
                throw new ProfilerException("No objects are selected");
            }
        }

        SizeCalculator sizeCalculator = snapshot.getSizeCalculator();
        // Shallow size and object count come straight from the marked set. sizeWithProgress then
        // fills stats, which supplies the retained object count.
        long shallowSize = sizeCalculator.sizeOf(indices);
        int objectCount = indices.getCount();
        ChunkStats stats = new ChunkStats();
        long retainedSize = sizeCalculator.sizeWithProgress(indices, stats);
        int retainedCount = stats.getObjectCount();

        builder.addBlankRow();

        // The object count is shown only for a reference selection; a single object is always one.
        if (selectedObject == 0) {
            builder.addText("Objects:");
            builder.addText(ValueFormatter.format(objectCount));
        }
        builder.addText("Shallow size:");
        builder.addText(ValueFormatter.format(shallowSize));
        builder.addBlankRow();
        // The label wording follows the count; a set holding one object gets the singular form.
        builder.add(new JLabel(objectCount == 1 ? "Retained objects (includes the object itself):" : "Retained objects (includes objects themselves):"));
        builder.addText(ValueFormatter.format(retainedCount));
        builder.addText("Retained size (includes shallow size):");
        builder.addText(ValueFormatter.format(retainedSize));
        } finally {
        // The object set is released here, after its last use. Any new use of indices must come
        // inside the try block above.
        snapshot.releaseMarker(indices);
        }

        int stackTraceDepth;
        // The assignment inside the condition runs only for a single object, and the stack is
        // added only when the returned depth is positive.
        if (selectedObject != 0 && (stackTraceDepth = snapshot.getAllocatorFrame(selectedObject)) > 0) {
            builder.addBlankRow();
            int stackTrn = snapshot.getAllocatorTrn(selectedObject);
            String threadName = db.getThreadName(stackTrn);

            long instantiated = snapshot.getAllocatorTimestamp(selectedObject);
            // A positive timestamp adds the allocation time and object age; otherwise only a plain
            // heading is added.
            if (instantiated > 0) {
                builder.addSpanning(new JLabel("Allocated at " + ValueFormatter.formatSeconds(instantiated) + " (object age " + ValueFormatter.formatSeconds(snapshot.getAgeMs(selectedObject)) + "), stack:"));
            } else {
                builder.addSpanningText("Allocation stack:");
            }

            StackTraceView treeView = new StackTraceView(component, db);
            // One root entry for the allocating thread, with null frames, is added before the
            // first rebuildTree builds the tree.
            treeView.entries.add(new StackEntry(threadName, stackTrn, stackTraceDepth, null));
            treeView.rebuildTree();
            builder.addFillSpanning(treeView);
        }

        if (selectedObject != 0) {
            // Each button captures its own export option and runs the export for the selected
            // object.
            ExportDataAction.ExportOption[] exporters = ExportDataAction.getExportOptions(snapshot, selectedObject);
            SettingsRegistry connection = component.getSettingsRegistry();

            if (exporters.length != 0) {
                GridBagPanelBuilder buttonPanel = new GridBagPanelBuilder(10);
                for (ExportDataAction.ExportOption exporter : exporters) {
                    buttonPanel.add(new ActionButton(exporter.label, event -> ExportDataAction.exportValue(component, snapshot, selectedObject, exporter))).setInsetRight(10);
                }
                builder.addBlankRow();
                builder.addSpanning(buttonPanel.createPanel());
            }

            // A decodable byte array gets the charset-selectable ArrayTextPanel. Otherwise an
            // object with a positive string length gets ArrayInfoPanel. At most one text view is
            // added.
            if (ArrayTextDecoder.isDecodable(snapshot, selectedObject)) {
                builder.addBlankRow();
                final JPanel encodingPanel = SwingUtils.createPanel(new GridBagLayout(),
                        BorderFactory.createTitledBorder("Array text presentation"));
                encodingPanel.add(new ArrayTextPanel(snapshot, selectedObject, connection), new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
                builder.addFillSpanning(encodingPanel);
            } else if (snapshot.getStringLength(selectedObject) > 0) {
                builder.addBlankRow();
                final JPanel stringPanel = SwingUtils.createPanel(new GridBagLayout(), BorderFactory.createTitledBorder("Text presentation"));
                stringPanel.add(new ArrayInfoPanel(snapshot, selectedObject), new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
                builder.addFillSpanning(stringPanel);
            }
        }

        // Adds a spacer only when no earlier row has claimed vertical stretch.
        if (!builder.hasVerticalStretch()) {
            builder.addVerticalSpacer();
        }

        // The panel is registered under the name "quickInfo" before it is returned.
        return UsageStatistics.registerComponentName(builder.createPanel(), "quickInfo");
    }

    /**
     * Orders keys by depth, larger first: depths 3 and 7 give 7 - 3 = 4, a positive result, so the
     * depth-7 key sorts first.
     */
    private static int compareDescending(ReferrerKey a, ReferrerKey b) {
        return b.depth - a.depth;
    }

    /**
     * One root row of the stack tree: a label, a stack id, the frame depth, and optional explicit
     * frames, which are passed on to createFrameNodes.
     */
    private static class StackEntry {
        @NotNull
        private final String label;

        final int stackId;

        private final int depth;

        @Nullable
        private final ArrayList<ReferrerKey> frames;

        public StackEntry(@NotNull final String label, final int stackId, final int stackTraceDepth, @Nullable final ArrayList<ReferrerKey> frames) {
            this.label = label;
            this.stackId = stackId;
            depth = stackTraceDepth;
            this.frames = frames;
        }
    }

    /**
     * Holds stack entries and rebuilds a StackTreeView from them. Entries must be added before
     * rebuildTree is called, and each later rebuild reads the same list.
     */
    private static class StackTraceView extends JPanel {
        @NotNull
        final ArrayList<StackEntry> entries = new ArrayList<StackEntry>();

        @NotNull
        private final SessionComponent session;

        @NotNull
        private final SnapshotDatabase myDb;

        @Nullable
        JComponent filteredView;

        @NotNull
        final JCheckBox applyFiltersBox;

        public StackTraceView(@NotNull final SessionComponent session, @NotNull final SnapshotDatabase myDb) {
            super(new BorderLayout());

            this.session = session;
            this.myDb = myDb;

            // The filter choice persists under this key with a default of true. Toggling the box
            // calls rebuildTree.
            BooleanSetting applyFiltersPref = new BooleanSetting(session.getSettingsRegistry(), "quickinfo.stack_trace.apply_filters", true);
            applyFiltersBox = SwingUtils.bindCheckBox(SwingUtils.createCheckBox("Apply filters{A}"), applyFiltersPref, event -> rebuildTree());
            add(applyFiltersBox, BorderLayout.SOUTH);
        }

        /**
         * Each call builds a fresh tree from every entry, using the current state of the filter
         * box.
         */
        private void rebuildTree() {
            StackTreeView localStackView = new StackTreeView(session, myDb, applyFiltersBox.isSelected());
            localStackView.setTreeVisible(false);
            Icons eventIcons = session.getIcons();
            for (StackEntry se : entries) {
                LabeledNode threadNode = new LabeledNode(eventIcons, se.label, se.stackId, false);
                localStackView.addNode(threadNode);
                threadNode.setChildren(localStackView.createFrameNodes(se.depth, se.frames));
            }
            // The previous view is removed first so that only the latest one remains a child of
            // this panel.
            if (filteredView != null) {
                remove(filteredView);
            }
            filteredView = localStackView.createPanelWithCopy();
            add(filteredView, BorderLayout.CENTER);
            // revalidate and repaint are needed because children were swapped after the panel was
            // shown.
            revalidate();
            repaint();
        }
    }
}
