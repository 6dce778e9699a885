/*
 * Live CPU flame graph tab: it gives LiveViewBase a flame graph component built on the database's
 * call observer, shown under the shared header while sampling or tracing is active.
 */
package com.alvero.liveview;

import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Pair;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class FlameGraphView extends LiveViewBase {
    public FlameGraphView(@NotNull SessionComponent component, @NotNull SnapshotDatabase snapshotDatabase, @NotNull ToolbarRowFactory toolbarRowFactory) {
        super(component, snapshotDatabase, "Flame graph", toolbarRowFactory);
        if (component == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (snapshotDatabase == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (toolbarRowFactory == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
    }

    @Override
    protected Pair<JComponent, Runnable> createLiveView() {
        final com.alvero.ak.flamegraph.FlameGraphView liveFlameGraph = new com.alvero.ak.flamegraph.FlameGraphView(this.session, this.myDb.getObserverOrFail());
        this.getHeader().setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0));
        return new Pair<>(liveFlameGraph.getComponent(), null);
    }
}
