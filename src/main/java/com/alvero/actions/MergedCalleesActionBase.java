/*
 * Opens merged-callees tabs for a method and builds the call tree panels behind them. perform
 * reads the tabbed pane, selected method and mode from the context and calls openCalleesTab, which
 * maps the mode through toDisplayMode, saves focus state and adds a tab built by
 * createCalleesPanel. createCalleesPanel chooses metrics, sorter menu, panel id and help topic per
 * sample kind and hands them to a MergedCallTreePanel rooted at the single method.
 * createDiffCalleesPanel builds a CPU-style panel from metrics supplied by the caller, for
 * databases that have an observer.
 */
package com.alvero.actions;

import com.alvero.snapshot2.DbContext;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.i.callstats.CountMetric;
import com.alvero.i.callstats.TimeMetric;
import com.alvero.heap.stats.AllocationStatsBuilder;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.StatsBundle;
import com.alvero.component.SessionComponent;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.export.ReportName;
import com.alvero.calltree.MergedCallTreePanel;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enabling comes from ActionBase, so this action stays disabled outside CPU, garbage and
 * allocated-objects modes.
 */
public abstract class MergedCalleesActionBase extends ActionBase {

  /** @see #createDiffCalleesPanel(SessionComponent, SnapshotDatabase, Metric[], MethodInfo, SampleKind) */
  @NotNull
  public static final TopicEntry calleesDescription = new TopicEntry(HelpTopics.CPU_METHOD_MERGED_CALLEES, "Method merged callees: see all call traces started from the method");

  @Override
  public final void perform(@NotNull DataContext dataContext) {
    openCalleesTab(dataContext.requireValue(DataKeys.TabbedKey), DataAccessors.requireValue(dataContext), DataAccessors.getMode(dataContext));
  }

  public static void openCalleesTab(@NotNull TabbedPane tabbedPane, @NotNull MethodInfo leafMethod, @NotNull SampleKind sampleKind) {
    SnapshotDatabase db = tabbedPane.getDatabase();
    SampleKind displayedSampleKind = toDisplayMode(sampleKind);
    // Saved before addTab, so the recorded state is the focus as it was before the new tab
    // appears.
    FocusStateStack.saveFocusedComponentState();
    String tabTitle = "Merged callees of " + leafMethod.getName() + "()";
    // Because of toDisplayMode, this call never passes ALLOCATED_OBJECTS, which is why the
    // allocating-object set can be null here.
    JComponent calleesPanel = createCalleesPanel(tabbedPane.session, new DbContext(db, null), leafMethod, null, displayedSampleKind);
    tabbedPane.addTab(tabTitle, calleesPanel);
  }

  @NotNull
  static SampleKind toDisplayMode(@NotNull SampleKind sampleKind) {
    // ALLOCATED_OBJECTS becomes GARBAGE; CPU and GARBAGE pass through unchanged, and any other
    // kind is returned as is.
    return sampleKind == SampleKind.ALLOCATED_OBJECTS ? SampleKind.GARBAGE : sampleKind;
  }

  @NotNull
  public static JComponent createCalleesPanel(@NotNull SessionComponent sessionComponent, @NotNull DbContext dbContext, @NotNull MethodInfo methodInfo, @Nullable ObjectNode allocatingObjectsAll, @NotNull SampleKind sampleKind) {
    SnapshotDatabase db = dbContext.getDb();
    Metric[] metrics;
    ActionGroup sorterRoot;
    String panelGuid;
    TopicEntry topic;
    // Metrics are total time, own time and, only when the CPU profiling mode records invocation
    // counts, a count metric; withoutNulls drops the null slot, leaving two or three metrics.
    if (sampleKind == SampleKind.CPU) {
      CallTimes callTimes = dbContext.getCache();
      // CPU trees need the call-times cache from the DbContext; a missing cache is an assertion
      // failure.
      if (callTimes == null) {
        Assertions.fail();
      }
      TimeMetric timeMetric = new TimeMetric(callTimes);
      metrics = ArrayUtils.withoutNulls(new Metric[]{
        timeMetric,
        timeMetric.createOwnMetric(),
        db.getCpuProfilingMode().hasInvocationCounts() ? new CountMetric(callTimes) : null
      });
      sorterRoot = MenuBuilder.compactMenu(sessionComponent);
      panelGuid = "cpu-merged-callees";
      topic = calleesDescription;
    }
    else if (sampleKind == SampleKind.GARBAGE) {
      // Garbage mode requires the snapshot to have a memory part; the OrFail getter enforces that.
      HeapSnapshot heapSnapshot = db.getMemoryPartOrFail();
      StatsBundle statsBundle = new StatsBundle(heapSnapshot, null, null, false);
      metrics = statsBundle.getAllStats();
      sorterRoot = MenuBuilder.openSelectionMenu(sessionComponent);
      panelGuid = "garbage-merged-callees";
      topic = new TopicEntry(HelpTopics.MEM_METHOD_MERGED_CALLEES, "Method merged callees: see all call traces started from the method");
    }
    else if (sampleKind == SampleKind.ALLOCATED_OBJECTS) {
      // Allocated-objects mode needs the allocating object set from the caller; openCalleesTab
      // never supplies it, since it opens this mode as garbage.
      if (allocatingObjectsAll == null) {
        Assertions.fail();
      }
      AllocationStatsBuilder allocationStatsBuilder = new AllocationStatsBuilder(allocatingObjectsAll, false);
      metrics = allocationStatsBuilder.getCountAndSize();
      sorterRoot = MenuBuilder.openSelectionMenu(sessionComponent);
      panelGuid = "alloc-merged-callees";
      topic = new TopicEntry(HelpTopics.MEM_METHOD_MERGED_CALLEES, "Method merged callees: see all call traces started from the method");
    }
    else {
      // Kinds other than the three handled ones, for example one passed without going through
      // toDisplayMode, are rejected here.
      throw new UnexpectedTypeException(sampleKind);
    }
    // The root is a one-element method array; the panel id differs per mode, while the report name
    // is shared by all modes.
    return new MergedCallTreePanel(sessionComponent, db, new MethodInfo[]{methodInfo}, metrics, panelGuid, new ReportName("Merged callees"), sorterRoot, topic, allocatingObjectsAll, null, sampleKind);
  }

  @NotNull
  public static JComponent createDiffCalleesPanel(@NotNull SessionComponent sessionComponent, @NotNull SnapshotDatabase db, @NotNull Metric[] metrics, @NotNull MethodInfo methodInfo, @NotNull SampleKind sampleKind) {
    // A diff panel requires the database to have an observer; without one this is an assertion
    // failure.
    if (db.getObserver() == null) {
      Assertions.fail();
    }
    // Always CPU-style: compact sorter menu, the shared callees help topic, and no
    // allocating-object set, whatever sampleKind is passed.
    return new MergedCallTreePanel(sessionComponent, db, new MethodInfo[]{methodInfo}, metrics, "cpu-diff-merged-callees", new ReportName("Merged callees"), MenuBuilder.compactMenu(sessionComponent), calleesDescription, null, null, sampleKind);
  }
}
