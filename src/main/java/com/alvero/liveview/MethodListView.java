/*
 * Live method list tab. It builds an AllocationPanel with total time, own time and invocation
 * count over the database observer, stored under the "live-method-list" key with a help topic for
 * the CPU method list. Each switch to the content card runs prepareResults, which sets the
 * empty-table hint from the agent's state and refreshes the panel.
 */
package com.alvero.liveview;

import com.alvero.actions.MenuBuilder;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.calltree.AllocationPanel;
import com.alvero.calltree.MethodListPanel;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.i.callstats.CallTimes;
import com.alvero.i.callstats.CountMetric;
import com.alvero.i.callstats.TimeMetric;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TopicEntry;
import com.alvero.util.Pair;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class MethodListView extends LiveViewBase {
    public MethodListView(@NotNull SessionComponent session, @NotNull SnapshotDatabase myDb, @NotNull ToolbarRowFactory rowFactory) {
        super(session, myDb, "Method list", rowFactory);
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

    @NotNull
    @Override
    protected Pair<JComponent, Runnable> createUnavailableView(@NotNull String featureName) {
        if (featureName == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final Pair<JComponent, Runnable> view = super.createUnavailableView(featureName);
        if (view == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return view;
    }

    @Override
    protected Pair<JComponent, Runnable> createLiveView() {
        final CallTimes observer = this.myDb.getObserverOrFail();
        final TimeMetric timeMetric = new TimeMetric(observer);
        final CountMetric countMetric = new CountMetric(observer);
        final ActionGroup menu = MenuBuilder.fileToolsMenu(this.session);
        final AllocationPanel method = new AllocationPanel(
            this.session,
            this.myDb,
            SampleKind.CPU,
            new Metric[]{timeMetric, timeMetric.createOwnMetric(), countMetric},
            null,
            "live-method-list",
            new ReportName("Live method list"),
            menu,
            new TopicEntry(HelpTopics.CPU_METHOD_LIST, "Method list"),
            "",
            false
        );
        // Because method has the static type AllocationPanel, this lambda binds to the
        // AllocationPanel overload of prepareResults.
        return new Pair<>(method, () -> this.prepareResults(method));
    }

    private void prepareResults(@NotNull MethodListPanel panel) {
        if (panel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        LiveViewMessages.applyHint(myDb, panel.getTreeTable());
        panel.refresh();
    }

    /**
     * The hint is applied before the refresh, so an empty reloaded table shows text that matches
     * the agent's current state.
     */
    private void prepareResults(@NotNull AllocationPanel panel) {
        if (panel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        LiveViewMessages.applyHint(myDb, panel.getTreeTable());
        panel.refresh();
    }

    private void refreshWith(MethodListPanel panel) {
        prepareResults(panel);
    }
}
