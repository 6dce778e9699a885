/*
 * Builds back-trace views: call-tree panels built from the graph nodes of one method, so a user
 * can see where that method was called from. createBackTraces picks the metrics, panel prefix,
 * popup menu and help entry from the sample kind. createDiffBackTraces does the same for a
 * database with an observer, using metrics supplied by the caller. perform is the toolbar entry
 * point: it reads the tab pane and method from the data context, maps the current mode to a sample
 * kind, saves focus state and adds the resulting panel as a new tab.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.DbContext;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.i.callstats.CountMetric;
import com.alvero.i.callstats.TimeMetric;
import com.alvero.heap.stats.AllocationStatsBuilder;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.StatsBundle;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.calltree.CallTreePanel;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.export.ReportName;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Checks;
import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BackTracesAction extends ActionBase {
    /**
     * Help entry shared by the CPU view and the diff view.
     */
    @NotNull
    public static final TopicEntry cpuTraceDescription = new TopicEntry(HelpTopics.CPU_METHOD_BACK_TRACES, "Method back traces: find out where a particular method was called");
    /**
     * Help entry shared by the garbage view and the allocated-objects view.
     */
    @NotNull
    public static final TopicEntry allocTraceDescription = new TopicEntry(HelpTopics.MEM_METHOD_BACK_TRACES, "Method back traces: find out where a particular method, that allocated objects, was called");

    /**
     * Each supported kind assigns all four locals (prefix, metrics, menu, description) before the
     * panel is built, and any other kind throws UnexpectedTypeException. nodes is read only by the
     * allocated-objects branch and is otherwise just passed through to the panel.
     */
    @NotNull
    public static CallTreePanel createBackTraces(
            @NotNull SessionComponent session,
            @NotNull DbContext dbContext,
            @NotNull MethodInfo info,
            @Nullable ObjectNode nodes,
            @NotNull SampleKind kind
    ) {
        SnapshotDatabase db = dbContext.getDb();
        String prefix;
        Metric[] metrics;
        ActionGroup menu;
        TopicEntry description;

        if (kind == SampleKind.CPU) {
            CallTimes cache = dbContext.getCache();

            // The CPU metrics are built over the call-times cache, so a missing cache is routed to
            // Checks.fail().
            if (cache == null) {
                Checks.fail();
            }

            // the count metric is only available when invocation counts were recorded
            metrics = ArrayUtils.removeNulls(new Metric[]{
                    new TimeMetric(cache),
                    db.getCpuProfilingMode().hasInvocationCounts() ? new CountMetric(cache) : null});
            prefix = "cpu-back-traces";
            menu = MenuBuilder.compactMenu(session);
            description = cpuTraceDescription;

        } else if (kind == SampleKind.GARBAGE) {
            // Garbage metrics come from a stats bundle over the snapshot's memory part, obtained
            // through the failing variant of the lookup.
            StatsBundle stats = new StatsBundle(db.getMemoryPartOrFail(), null, null, false);
            metrics = stats.getAllStats();
            prefix = "garbage-back-traces";
            description = allocTraceDescription;
            menu = MenuBuilder.openSelectionMenu(session);

        } else if (kind == SampleKind.ALLOCATED_OBJECTS) {
            // Allocation metrics are computed over the given object set, so this branch needs
            // nodes, and null is routed to Checks.fail().
            if (nodes == null) {
                Checks.fail();
            }

            AllocationStatsBuilder sb = new AllocationStatsBuilder(nodes, false);
            metrics = sb.getCountAndSize();
            prefix = "alloc-back-traces";
            description = allocTraceDescription;
            menu = MenuBuilder.openSelectionMenu(session);

        } else {
            throw new UnexpectedTypeException(kind);
        }

        // GraphUtils.collectMethodNodes gathers the graph nodes of the chosen method, and the
        // panel is built from them together with the metrics chosen above.
        return new CallTreePanel(session, db, GraphUtils.collectMethodNodes(db, info), metrics, nodes, prefix, new ReportName("Back traces"), menu, description, false, kind);
    }

    /**
     * Unlike createBackTraces, the caller supplies the metrics and no object set is passed. The
     * CPU prefix, compact menu and CPU help entry are used whatever the kind.
     */
    @NotNull
    public static CallTreePanel createDiffBackTraces(
            @NotNull SessionComponent session,
            @NotNull SnapshotDatabase observerDB,
            @NotNull Metric[] metrics,
            @NotNull MethodInfo info,
            @NotNull SampleKind kind)
    {
        // The database must carry an observer, and a null observer is routed to Checks.fail().
        if (observerDB.getObserver() == null) {
            Checks.fail();
        }

        return new CallTreePanel(session, observerDB, GraphUtils.collectMethodNodes(observerDB, info), metrics, null, "cpu-diff-back-traces", new ReportName("Back traces"),
                MenuBuilder.compactMenu(session), cpuTraceDescription, false, kind);
    }

    @Override
    public final void perform(@NotNull DataContext context) {
        TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
        MethodInfo methodInfo = DataAccessors.requireValue(context);
        SnapshotDatabase db = tabbedPane.getDatabase();
        // MergedCalleesActionBase translates the context's mode into a SampleKind, which selects
        // the branch taken in createBackTraces.
        SampleKind kind = MergedCalleesActionBase.toDisplayMode(DataAccessors.getMode(context));

        // Focus state is saved before the panel is created and added as a tab.
        FocusStateStack.saveStateOf(context);

        // perform always passes a fresh DbContext with null as its second argument and no object
        // set.
        CallTreePanel comp = createBackTraces(tabbedPane.session, new DbContext(db, null), methodInfo, null, kind);
        // The tab title is the method name followed by "()", e.g. a method named run gives "Back
        // traces of run()".
        tabbedPane.addTab("Back traces of " + methodInfo.getName() + "()", comp);
    }
}
