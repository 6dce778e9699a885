/*
 * Closes the snapshot tied to the current tab. prepare enables the action only when
 * DataAccessors.findTabRecord finds a SnapshotDatabase in the context. perform looks that record
 * up again and passes it, with the manager given to the constructor, to closeSnapshot.
 */
package com.alvero.actions;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Checks;

import org.jetbrains.annotations.NotNull;

public final class CloseSnapshotAction extends ToolbarAction {
    @NotNull
    private final SnapshotManager snapshotManager;

    public CloseSnapshotAction(@NotNull SnapshotManager snapshotManager) {
        this.snapshotManager = snapshotManager;
        setText2("Close Snapshot{C}");
        setDescription("Open or manage existing snapshots");
        setAcceleratorText("control W");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        SnapshotDatabase database = DataAccessors.findTabRecord(dataContext);
        if (database == null) {
            Checks.verify();
        }
        closeSnapshot(this.snapshotManager, database);
    }

    /**
     * Being static, this can be called without an action instance; it only forwards to
     * SnapshotManager.closeSnapshot.
     */
    public static void closeSnapshot(@NotNull SnapshotManager snapshotManager, @NotNull SnapshotDatabase snapshot) {
        snapshotManager.closeSnapshot(snapshot);
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
        setEnabled(DataAccessors.findTabRecord(dataContext) != null);
    }
}
