/*
 * Submenu that rebuilds itself each time it is prepared from the snapshot manager's
 * recent-snapshot list. It shows up to seven entries, newest first if the list is ordered oldest
 * to newest. Each entry is an inner action that shows the file's description and icon and opens
 * that file through OpenSnapshotAction. An entry is disabled when its snapshot no longer reports
 * itself as valid.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ui.actions.Visibility;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class RecentSnapshotsMenu extends ActionGroup {
    @NotNull
    private final SessionComponent context;

    public RecentSnapshotsMenu(@NotNull SessionComponent session) {
        context = session;

        setVisibility(Visibility.POPUP);
        setText2("Recent Snapshots{R}");
    }

    @Override
    public void prepare(@NotNull DataContext ctx) {
        // Clearing first keeps entries from piling up, since prepare runs again each time the menu
        // is about to show.
        clear();
        SnapshotManager.RecentSnapshot[] snapshots = context.getSnapshotManager().getRecentSnapshots(false);

        int limit = 0;
        // Walks the array backwards: with 10 snapshots, indices 9 down to 3 become entries, and on
        // the eighth pass limit reaches 8 and the loop stops.
        for (int i = snapshots.length - 1; i >= 0; i--) {
            SnapshotManager.RecentSnapshot snapshot = snapshots[i];
            if (++limit > 7) break;
            add(new SnapshotItem(snapshot));
        }

        // With no recent snapshots the group stays empty and is disabled rather than showing an
        // empty popup.
        setEnabled(size() > 0);
    }

    private final class SnapshotItem extends ToolbarAction {
        @NotNull
        private final SnapshotManager.RecentSnapshot snapshot;

        public SnapshotItem(@NotNull SnapshotManager.RecentSnapshot snapshot) {
            this.snapshot = snapshot;
            setText2(SnapshotDatabase.describeFile(this.snapshot.file));
            setIcon(SnapshotHeader.getIconForFile(this.snapshot.file, context.getIcons()));
        }

        @Override
        public void perform(@NotNull DataContext ctx) {
            OpenSnapshotAction.openSnapshot(context, snapshot.file);
        }

        @Override
        public void prepare(@NotNull DataContext ctx) {
            // Validity is checked on every prepare, so a file that became unusable after the menu
            // was built is greyed out.
            setEnabled(snapshot.isValid());
        }
    }

}
