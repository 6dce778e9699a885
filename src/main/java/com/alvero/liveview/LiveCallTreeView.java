/*
 * Live call tree tab for CPU sampling or tracing. It builds a CallTreePanel2 over the observer
 * with time and invocation-count metrics, stored under the "live-call-tree" key with all threads
 * merged. Each time the base class shows the content card it runs prepareResults, which updates
 * the placeholder text and reloads the tree.
 */
package com.alvero.liveview;

import com.alvero.actions.MenuBuilder;
import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.i.callstats.CountMetric;
import com.alvero.i.callstats.TimeMetric;
import com.alvero.ui.SampleKind;
import com.alvero.util.Pair;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class LiveCallTreeView extends LiveViewBase {
    public LiveCallTreeView(@NotNull SessionComponent session, @NotNull SnapshotDatabase myDb, @NotNull ToolbarRowFactory rowFactory) {
        super(session, myDb, "Call tree", rowFactory);
        if (session == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (myDb == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (rowFactory == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
    }

    @Override
    protected Pair<JComponent, Runnable> createLiveView() {
        final CallTimes observer = myDb.getObserverOrFail();
        final TimeMetric timeMetric = new TimeMetric(observer);
        final CountMetric countMetric = new CountMetric(observer);
        final CallTreePanel2 view = new CallTreePanel2(
            session,
            myDb,
            false,
            true,
            new Metric[]{timeMetric, countMetric},
            null,
            "live-call-tree",
            new ReportName("Live call tree"),
            MenuBuilder.fileToolsMenu(session),
            CallTreePanel2.allThreadsMerged,
            "",
            false,
            SampleKind.CPU
        );
        // The refresher captures the panel built here; LiveViewBase runs it on every state change
        // that selects the content card.
        return new Pair<>(view, () -> this.prepareResults(view));
    }

    private void prepareResults(@NotNull CallTreePanel2 panel) {
        if (panel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The empty-table text is set before the refresh, so it already matches the agent's state
        // if the reloaded tree has no rows.
        LiveViewMessages.applyHint(myDb, panel.getTreeTable());
        panel.refresh();
    }
}
