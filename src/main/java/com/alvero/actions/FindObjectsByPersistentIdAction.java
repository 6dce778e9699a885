/*
 * Finds objects whose persistent IDs fall in a range entered in ObjectIdDialog and opens them in a
 * new tab. perform refuses HPROF snapshots and Portable Heap Dumps and then shows the dialog.
 * Inside a ProgressTask it walks heap.frameTable, whose callback receives an ID and an object
 * index, and marks each qualifying index in a fresh marker from the snapshot. The marker is handed
 * back through a Holder and shown in a MemoryProfilingPanel.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.dialogs.ObjectIdDialog;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;

public final class FindObjectsByPersistentIdAction extends ToolbarAction {
    @NotNull
    private final SessionComponent session;

    public FindObjectsByPersistentIdAction(@NotNull SessionComponent session) {
        this.session = session;
        setText2("Objects by Persistent ID...");
        setDescription("Find objects with particular persistent IDs");
    }

    public void perform(@NotNull DataContext context) {
        TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
        HeapSnapshot heap = DataAccessors.requireSnapshot(context);

        SnapshotDatabase database = heap.getDatabase();
        boolean hprof = database.isHprofVanilla();
        boolean phd = database.isPhd();
        // Only the profiler's own snapshot format records persistent IDs, so both other formats
        // stop here, with a message naming the format.
        if (hprof || phd) {
            MessageDialogs.showInfo(
                    "The persistent object IDs are a feature of Acme Observer\n"
                            + "and are available in the profiler format snapshots only.\n\n"
                            + (hprof ? "They are not available in a HPROF snapshot." : "They are not available in a Portable Heap Dump.")
            );
            return;
        }

        ObjectNode selection = DataAccessors.findObjectsOf(heap, context);

        ObjectIdDialog dialog = new ObjectIdDialog(selection != null, session.getSettingsRegistry());
        if (!dialog.showDialog("Find Objects by Persistent ID").isConfirmed())
            return;
        // Either bound may be null, which leaves that side of the range open; with both null,
        // every ID passes the range test.
        final Long minId = dialog.minId;
        final Long maxId = dialog.maxId;

        Holder<ObjectNode> result = new Holder<ObjectNode>();
        new ProgressTask("Looking for Objects...", 0, monitor -> {
            ObjectNode objectsToScan;
            if (dialog.isRestrictToSelection()) {
                if (selection == null)
                    Assertions.fail();
                objectsToScan = selection;
            } else
                objectsToScan = heap.getObjectsSet();
            // A fresh marker from the snapshot collects the matches and becomes the object set of
            // the new tab.
            final ObjectNode res = heap.acquireMarker();
            // The callback returns true for every entry, whether or not the entry matched.
            heap.frameTable.forEach((id, index) -> {
                // Bounds are inclusive, so minId 10 and maxId 20 keep IDs 10 through 20, and the
                // index must also be in the set being scanned.
                if ((minId == null || id >= minId) && (maxId == null || id <= maxId) && objectsToScan.isSetSafe(index)) {
                    res.mark(index);
                }
                return true;
            });
            result.set(res);
        });

        ObjectNode objects = result.get();
        // An empty result produces a message and no tab.
        if (objects.isEmpty()) {
            MessageDialogs.showInfo("No objects found");
            return;
        }

        FocusStateStack.saveStateOf(context);
        tabbedPane.addTab(
                "Objects with IDs",
                new MemoryProfilingPanel(
                        session, database, objects,
                        "Objects with IDs",
                        MemoryProfilingPanel.InitialSelection.SELECT_REF_EXPLORER
                )
        );
    }

    public void prepare(@NotNull DataContext context) {
        // Enablement checks only that a snapshot exists; unsupported formats are rejected later,
        // in perform.
        HeapSnapshot heapView = DataAccessors.findSnapshot(context);
        boolean haveObjects = (heapView != null);
        setEnabled(haveObjects);
    }
}
