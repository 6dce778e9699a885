/*
 * Keeps the flame graph's model in step with data changes without rebuilding a hidden graph.
 * Data-source events, received through the listener that attach registers, and update
 * notifications both mark a refresh as pending. The rebuild, buildRoots followed by reload, runs
 * at once if the graph is showing; otherwise it runs when the VisibilityWatcher reports that the
 * graph has been shown. Each attach needs a matching detach so the listener is removed from the
 * source again.
 */
package com.alvero.ak.flamegraph;

import com.alvero.ui.FilterManager;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.calltree.CallTreeModel;
import com.alvero.ui.graph.GraphComponent;
import com.alvero.dbrefresh.UpdateListeners;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.dbrefresh.Updatable;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class FlameGraphRefresher {
    @NotNull
    private final GraphComponent<?> tree;
    @NotNull
    private final CallTreeModel model;
    @NotNull
    private final FilterManager.FilterListener treeListener;
    /**
     * Starts as true so the graph builds its roots the first time it is shown.
     */
    private boolean pendingRefresh;

    public FlameGraphRefresher(
            @NotNull GraphComponent<?> tree,
            @NotNull CallTreeModel model
    ) {
        this.pendingRefresh = true;
        this.tree = tree;
        this.model = model;
        this.treeListener = this::onModelChanged;

        new VisibilityWatcher(tree) {
            @Override
            protected void onShowStart() {
                refreshIfNeeded();
            }
        };

        UpdateListeners.addUpdatable(tree, new Updatable() {
            @Override
            public void refresh(@NotNull Set<? extends UpdateReason> reasons) {
                onModelChanged();
            }
        });
    }

    private void onModelChanged() {
        this.pendingRefresh = true;
        this.refreshIfNeeded();
    }

    // rebuilding is postponed until the graph is visible
    private void refreshIfNeeded() {
        if (this.pendingRefresh && this.tree.isShowing()) {
            // The flag is cleared before rebuilding, so a later show without new changes does no
            // work.
            this.pendingRefresh = false;
            this.model.buildRoots();
            this.model.reload();
        }
    }

    public final void attach() {
        this.model.getDb().getSource().addListener(this.treeListener);
    }

    public final void detach() {
        this.model.getDb().getSource().removeListener(this.treeListener);
    }
}
