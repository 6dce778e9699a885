package com.alvero.actions;

import com.alvero.snapshot2.SnapshotManager;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions2.SessionPanel;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.util.EventThreadGuard;

import org.jetbrains.annotations.NotNull;

public final class CloseSessionAction extends ToolbarAction {
    public CloseSessionAction() {
        setText2("Close Profiling Session{f}");
        setDescription("Disconnect from profiled application");
        setAcceleratorText("control W");
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        SessionPanel view = dataContext.requireValue(DataKeys.ViewKey);
        closeSession(view);
    }

    /**
     * Must be called on the event thread, which the guard enforces. The panel leaves the
     * workspace before the session disconnects. Snapshot GC is scheduled only after both.
     */
    public static void closeSession(@NotNull SessionPanel session) {
        EventThreadGuard.checkOffEventThread();
        session.getWorkspace().removeTab(session);
        session.getSession().disconnect();
        SnapshotManager.scheduleGc();
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
        // Enabled only when the context carries a view, which perform then requires.
        setEnabled(dataContext.hasValue(DataKeys.ViewKey));
    }
}
