/*
 * Searches a heap snapshot for objects whose named primitive field holds a value or range entered
 * in FieldValueDialog, and opens the matches in a new tab. perform rejects Portable Heap Dumps,
 * then shows the dialog with restriction to the current selection offered according to whether a
 * selection exists. It prefills the field name from the location in context, then runs a
 * FieldScanner inside a ProgressTask. The scan result is passed back through a Holder and read
 * once the task has returned. prepare enables the action whenever a snapshot can be found.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.i.b.query.FieldScanner;
import com.alvero.obfuscator.FieldRef;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.ProgressTask;
import com.alvero.ui.TabbedPane;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.dialogs.FieldValueDialog;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;

public final class FindObjectsByFieldValueAction extends ToolbarAction {
    @NotNull
    private final SessionComponent session;

    public FindObjectsByFieldValueAction(@NotNull SessionComponent session) {
        this.session = session;

        setText2("Objects by Field Value...");
        setDescription("Find objects having particular primitive field values");
        setAcceleratorText("control shift F");
    }

    public void perform(@NotNull DataContext context) {
        TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
        HeapSnapshot heap = DataAccessors.requireSnapshot(context);

        SnapshotDatabase database = heap.getDatabase();
        // A Portable Heap Dump holds no primitive values to compare against, so the action stops
        // before any dialog is shown.
        if (database.isPhd()) {
            MessageDialogs.showInfo("Search in fields is impossible: primitive values are unavailable in a Portable Heap Dump");
            return;
        }

        // Null when the context holds no objects; the dialog then gets false as its first
        // argument, and choosing restriction anyway fails an assertion in the task.
        ObjectNode selection = DataAccessors.findObjectsOf(heap, context);

        FieldRef fieldRef = context.getValue(DataKeys.LocationKey);
        // The field name is prefilled only when the context carries a location; otherwise null is
        // passed.
        FieldValueDialog dialog = new FieldValueDialog(selection != null, fieldRef != null ? fieldRef.getName() : null, session.getSettingsRegistry());

        if (!dialog.showDialog("Find Objects by Field Value").isConfirmed())
            return;

        FieldValueDialog.IndexIterator fieldValue = dialog.fieldValue;
        // A confirmed dialog is expected to hold a valid value, and anything else is treated as an
        // internal error.
        if (!fieldValue.isValid())
            Assertions.fail();

        // The scan runs inside the ProgressTask lambda, so its result is stored here and read
        // after the task returns.
        Holder<ObjectNode> holder = new Holder<ObjectNode>();
        new ProgressTask("Looking for Objects...", 0, monitor -> {
            ObjectNode objectsToScan;
            if (dialog.isRestrictToSelection()) {
                if (selection == null)
                    Assertions.fail();
                objectsToScan = selection;
            } else
                objectsToScan = heap.getObjectsSet();
            // The anonymous FieldScanner subclass forwards its done and total counts to the task's
            // progress monitor.
            holder.set(new FieldScanner() {
                @Override
                protected void reportProgress(int done, int total) {
                    monitor.setProgress(done, total);
                }
            }.filterByField(objectsToScan, dialog.fieldName, fieldValue));
        });

        ObjectNode objects = holder.get();
        // An empty result produces a message and no tab.
        if (objects.isEmpty()) {
            MessageDialogs.showInfo("No objects found");
            return;
        }

        if (fieldValue.lowerBound == null)
            Assertions.fail();
        // Both bounds become text for the tab description: equal bounds such as 5 and 5 give
        // "value equal to 5", while 1 and 9 give "value in range [1; 9]".
        String lower = fieldValue.lowerBound.toString();

        if (fieldValue.upperBound == null)
            Assertions.fail();
        String upper = fieldValue.upperBound.toString();

        FocusStateStack.saveStateOf(context);
        tabbedPane.addTab(
                "Objects by value",
                new MemoryProfilingPanel(
                        session, heap.getDatabase(),
                        objects,
                        "Objects with field '" + dialog.fieldName + "' "
                                + (lower.equals(upper) ? " value equal to " + lower : " value in range [" + lower + "; " + upper + "]"),
                        MemoryProfilingPanel.InitialSelection.SELECT_REF_EXPLORER
                )
        );
    }

    public void prepare(@NotNull DataContext context) {
        // Enablement checks only that a snapshot exists; the Portable Heap Dump case is rejected
        // later, in perform.
        HeapSnapshot heapView = DataAccessors.findSnapshot(context);
        boolean haveObjects = (heapView != null);
        setEnabled(haveObjects);
    }
}
