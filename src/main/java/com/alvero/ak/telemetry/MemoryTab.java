/*
 * Assembles the memory telemetry tab. A split pane holds a column of timeline charts above a
 * selection details panel, and every chart and the details panel share one TimelineController and
 * its selection. Static factories build the allocation call tree and the object-counting panel.
 * AllocationTelemetry recomputes per-frame allocation counts and sizes whenever its RecordUpdater
 * fires. RecordingOption holds both panels as cards and, once attachListener has been called,
 * switches between them according to the database's allocation recording mode.
 */
package com.alvero.ak.telemetry;

import com.alvero.actions.MenuBuilder;
import com.alvero.collections.primitive.LongList;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AllocationMode;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.heap.stats.AllocationRate;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.RecordedObjectCount;
import com.alvero.heap.stats.RecordedObjectSize;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.SampleKind;
import com.alvero.ui.Spacing;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.calltree.ReferencePanel;
import com.alvero.charts.GcPauseSection;
import com.alvero.ak.context.ContextUtil;
import com.alvero.export.ReportName;
import com.alvero.ak.ad.cache.SelectionDetailsPanel;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ui.telemetry.graph.TimelineChartsPanel;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.Pair;

import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MemoryTab {

  @NotNull
  public static final String title = "Memory";

  @NotNull
  private final TabbedPane2 tabPanel;

  public MemoryTab(@NotNull final SessionComponent component, @NotNull final SnapshotDatabase db) {
    this.tabPanel = new TabbedPane2(TabbedPane2.TabPlacement.TOP_AND_BOTTOM);
    tabPanel.setRatio(0.62);
    UsageStatistics.registerComponent(tabPanel);
    // All charts and the details panel share this controller, so a selection made in one chart is
    // what the details tabs show, and Escape clears it.
    TimelineController<ThreadSnapshot> timeline = new TimelineController<>(db);
    SelectionModel selection = timeline.getSelection();
    ClearSelectionAction.bindEscapeKey(tabPanel, selection);

    TimelineChartsPanel graphPanel = new TimelineChartsPanel(timeline, 2);
    graphPanel.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(1), Spacing.scale(0.5), 0, Spacing.scale(0.5)));

    // Charts are added in this order: heap memory, GC, memory usage, collectors, class loading,
    // object allocations.
    Pair<Chart<ThreadSnapshot>, JComponent> chartAndPanel = HeapMemoryView.create(component, db, timeline);
    graphPanel.addChart(chartAndPanel.getFirst(), chartAndPanel.getSecond());

    // GcPauseSection.build may return null; only then is the simpler GC time chart from GcCharts
    // added in its place.
    chartAndPanel = GcPauseSection.build(component, db, timeline);
    if (chartAndPanel != null) {
      graphPanel.addChart(chartAndPanel.getFirst(), chartAndPanel.getSecond());
    } else {
      chartAndPanel = GcCharts.createGcChart(component, db, timeline);
      graphPanel.addChart(chartAndPanel.getFirst(), chartAndPanel.getSecond());
    }
    chartAndPanel = MemoryUsagePanel.create(component, db, timeline);
    graphPanel.addChart(chartAndPanel.getFirst(), chartAndPanel.getSecond());

    chartAndPanel = GcCollectorChart.create(component, db, timeline);
    graphPanel.addChart(chartAndPanel.getFirst(), chartAndPanel.getSecond());

    chartAndPanel = ClassLoadingChart.create(component, db, timeline);
    graphPanel.addChart(chartAndPanel.getFirst(), chartAndPanel.getSecond());

    // This panel exposes its chart and side panel as fields instead of returning a Pair.
    ObjectAllocationsPanel objectAllocationsPanel = new ObjectAllocationsPanel(component, db, timeline);
    graphPanel.addChart(objectAllocationsPanel.chart, objectAllocationsPanel.panel);

    // The stack trace and CPU estimation views are given the same selection model as the charts,
    // so they follow the timeline selection.
    SelectionDetailsPanel detailsPanel = new SelectionDetailsPanel(component, selection);
    detailsPanel.setStackTraceView(new SelectedStackTracesPanel(component, db, selection));
    detailsPanel.setCpuEstimationView(CpuEstimationPanel.createForPlotter(component, db, selection));

    tabPanel.setFirstComponent(graphPanel);
    tabPanel.setSecondComponent(detailsPanel.getTabs());

    ContextUtil.attachBinding(tabPanel, new TopicEntry(HelpTopics.MEMORY_TELEMETRY, "Memory telemetry"));
  }

  @NotNull
  public final JComponent getView() {
    return tabPanel;
  }


  @NotNull
  public static ReferencePanel createObjectCounting(@NotNull SessionComponent component,
                                                    @NotNull final SnapshotDatabase db) {
    return new ReferencePanel(component, db,
                              "alloc-object-counting", new ReportName("Allocated objects"),
                              MenuBuilder.fileToolsMenu(component),
                              "Results will appear automatically if object allocation recording is started");
  }

  @NotNull
  public static AllocationTelemetry createAllocationTelemetry(@NotNull SessionComponent component,
    @NotNull final SnapshotDatabase db) {
    // True only when the snapshot has a file and its header reports allocations; the count, rate
    // and size metrics all get this flag.
    final boolean hasAllocationRecords = db.getSnapshotFile() != null && db.getHeader().hasAllocations();
    final RecordedObjectCount counter = new RecordedObjectCount(hasAllocationRecords);
    // The rate metric exists only when the database has allocation data; otherwise null is passed
    // and dropped from the metric list.
    final AllocationRate recorder =
            (db.hasAllocationData() ? new AllocationRate(counter, hasAllocationRecords) : null);
    return new AllocationTelemetry(component, db, true, counter, recorder,
                                   new RecordedObjectSize(hasAllocationRecords), null,
                                   "alloc-telemetry", new ReportName("Allocation telemetry"),
                                   MenuBuilder.fileToolsMenu(component),
                                   new TopicEntry(HelpTopics.ALLOCATIONS, "Allocation recording"),
                                   db.getController() != null ? "Results will appear automatically if allocation recording is started"
                                                              : "This snapshot does not contain recorded allocations",
                                   false);
  }

  /**
   * Call tree of allocated objects whose count and size metrics are refilled from the database's
   * allocation records on each update.
   */
  public static final class AllocationTelemetry extends CallTreePanel2 {
    @NotNull private final RecordedObjectCount recordCounter;
    @Nullable private final AllocationRate stackRecorder;
    @NotNull private final RecordedObjectSize objectCounter;
    @NotNull private final SnapshotDatabase myDb;


    public AllocationTelemetry(@NotNull final SessionComponent component, @NotNull SnapshotDatabase db,
                               boolean filteringEnabled,
                               @NotNull RecordedObjectCount recordCounter,
                               @Nullable AllocationRate stackRecorder,
                               @NotNull RecordedObjectSize objectCounter,
                               @Nullable ObjectNode extraNode,
                               @NotNull String filteringId, @NotNull ReportName reportName,
                               @NotNull ActionGroup aboveMenu, @NotNull TopicEntry helpTopic, @NotNull String noDataText,
                               final boolean isTimelineView) {
      // Metrics go in the order rate, count, size, and skipNulls drops the rate when it is null,
      // leaving two metrics.
      super(component, db, false, filteringEnabled,
            ArrayUtils.skipNulls(new Metric[]{stackRecorder, recordCounter, objectCounter}),
            extraNode, filteringId, reportName, aboveMenu, helpTopic, noDataText, isTimelineView,
            SampleKind.ALLOCATED_OBJECTS);
      this.myDb = db;
      this.stackRecorder = stackRecorder;
      this.recordCounter = recordCounter;
      this.objectCounter = objectCounter;
      // The updater is not stored; each performUpdate it receives recomputes the allocation
      // telemetry.
      new RecordUpdater<ThreadSnapshot>(this.myDb, this) {
        @Override
        protected void performUpdate(@NotNull Set<? extends UpdateReason> updateReason) {
          updateTelemetry();
        }
      };
    }

    /**
     * With records present, every frame's count and size are rebuilt; without them both lists are
     * emptied. refresh runs in either case so the tree matches the lists.
     */
    private void updateTelemetry() {
      final LongList counts = recordCounter.counts;
      final LongList sizes = objectCounter.sizes;
      if (myDb.allocInfos.hasRecords()) {
        int frameCount = myDb.getFrameCount();
        // Zeroing the first frameCount slots makes each update recompute totals from scratch
        // rather than on top of the previous ones.
        counts.fill(0, frameCount, 0L);
        sizes.fill(0, frameCount, 0L);
        HeapSnapshot.accumulateAllocStats(myDb, counts.elements(), sizes.elements(), false);
        if (stackRecorder != null) {
          // The rate recorder is pointed at the database again only after counts and sizes are
          // rebuilt, and only if it exists.
          stackRecorder.setSession(myDb);
        }
      } else {
        counts.clear();
        sizes.clear();
      }
      refresh();
    }
  }

  /**
   * Card pane with a stack recording card and an object counting card, starting on the stack card;
   * attachListener makes it follow the live recording mode.
   */
  public static class RecordingOption extends AbstractTabPane {
    private static final String recordStacksKey = "record_stacks";
    private static final String objectCountingKey = "object_counting";
    @Nullable private final ReferencePanel countingTelemetry;
    @NotNull private final SnapshotDatabase myDb;

    public RecordingOption(@NotNull SessionComponent component, @NotNull SnapshotDatabase db) {
      // Needs a controller; the constructor fails its assertion for snapshots without one.
      if (db.getController() == null) {
        Assertions.fail();
      }
      this.myDb = db;
      final GridBagPanelBuilder stacks = new GridBagPanelBuilder();
      stacks.addFillSpanning(MemoryTab.createAllocationTelemetry(component, db));
      addCard(recordStacksKey, stacks.createPanel());
      countingTelemetry = MemoryTab.createObjectCounting(component, db);
      final GridBagPanelBuilder counting = new GridBagPanelBuilder();
      counting.addFillSpanning(countingTelemetry);
      addCard(objectCountingKey, counting.createPanel());
      showCard(recordStacksKey);
    }

    /**
     * On each update the allocation mode picks the card: counting shows the counting card and
     * refreshes its panel, stack recording shows the stack card, and any other mode leaves the
     * current card.
     */
    public void attachListener(@NotNull JComponent panel) {
      new RecordUpdater<ThreadSnapshot>(myDb, panel) {
        @Override
        protected void performUpdate(@NotNull Set<? extends UpdateReason> updateReason) {
          AllocationMode mode = myDb.getAllocationRecordingMode();
          if (mode.isCounting()) {
            showCard(objectCountingKey);
            // The counting panel is always assigned in the constructor, so this assertion holds.
            if (countingTelemetry == null) {
              Assertions.fail();
            }
            countingTelemetry.refresh();
          } else if (mode.isStackRecording()) {
            showCard(recordStacksKey);
          }
        }
      };
    }
  }
}
