/*
 * Builds the CPU and threads view as a tabbed split pane: the first component is a timeline
 * holding a CPU chart and a thread-count chart, each with its own stats panel, and the second
 * holds tabs with details of the current selection. One TimelineController is made per panel and
 * shared, serving as the table model of both charts, and its SelectionModel feeds the Escape-key
 * binding, the details tabs, the stack-trace view and the CPU estimation view. The constructor
 * does all assembly, so getPanel returns a finished component.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.cache.SelectionDetailsPanel;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.GraphBuilder;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ui.telemetry.graph.TimelineChartsPanel;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.alarms.AlarmViews;
import com.alvero.ui.Spacing;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ui.TabbedPane2;
import com.alvero.util.Pair;
import com.alvero.util.ProfilerException;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.component.SessionComponent;
import com.alvero.statistics.UsageStatistics;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class CpuThreadsPanel {
  @NotNull
  private final SessionComponent session;
  @NotNull
  private final TabbedPane2 splitPanel = new TabbedPane2(TabbedPane2.TabPlacement.TOP_AND_BOTTOM);

  public CpuThreadsPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db) {
    this.session = session;

    // The split ratio of 0.38 sets how the pane's space is divided between the timeline and the
    // detail tabs.
    splitPanel.setRatio(0.38);
    ContextUtil.attachBinding(splitPanel, new TopicEntry(HelpTopics.CPU_PROFILING, "CPU profiling"));
    UsageStatistics.registerComponent(splitPanel);

    // This single controller is passed to both chart builders, so both charts and every
    // selection-driven view work on the same event table and selection.
    TimelineController<ThreadSnapshot> timeline = new TimelineController<ThreadSnapshot>(db);
    SelectionModel selectionModel = timeline.getSelection();
    // Pressing Escape in the split pane clears the shared selection.
    ClearSelectionAction.bindEscapeKey(splitPanel, selectionModel);
    TimelineChartsPanel timelinePanel = new TimelineChartsPanel(timeline, 2);
    timelinePanel.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(1.0), Spacing.scale(0.5), 0, Spacing.scale(0.5)));

    // The CPU chart is added before the thread chart, and each pair supplies the chart and its
    // stats panel for the timeline.
    Pair<Chart<ThreadSnapshot>, JComponent> cpuPanel = createCpuPanel(db, timeline);
    timelinePanel.addChart(cpuPanel.getFirst(), cpuPanel.getSecond());

    Pair<Chart<ThreadSnapshot>, JComponent> threadsPanel = createThreadsPanel(db, timeline);
    timelinePanel.addChart(threadsPanel.getFirst(), threadsPanel.getSecond());
    // The details tabs and their stack-trace and CPU estimation views share the selection model,
    // so changing the selected range on the timeline updates them.
    SelectionDetailsPanel tabs = new SelectionDetailsPanel(session, selectionModel);
    tabs.setStackTraceView(new SelectedStackTracesPanel(session, db, selectionModel));
    tabs.setCpuEstimationView(CpuEstimationPanel.createForPlotter(session, db, selectionModel));

    splitPanel.setFirstComponent(timelinePanel);
    splitPanel.setSecondComponent(tabs.getTabs());
  }

  @NotNull
  public JComponent getPanel() {
    return splitPanel;
  }

  @NotNull
  private Pair<Chart<ThreadSnapshot>, JComponent> createThreadsPanel(@NotNull final SnapshotDatabase db,
                                                                     @NotNull TimelineController<ThreadSnapshot> timeline)
  {
    // ABSOLUTE layout shows thread counts as plain numbers, unlike the PERCENT layout used for the
    // CPU chart.
    Chart<ThreadSnapshot> telemeterPanel =
      GraphBuilder.forEvents(session, db).setTableModel(timeline).setLayoutMode(ChartScale.ABSOLUTE).
        setFilterText("Threads").
        build();

    // The thread chart gets a fixed series list, while the CPU chart is given a supplier so it can
    // obtain a newly built list by calling createCpuSeries again.
    telemeterPanel.setSeries(CpuTelemetrySeries.createThreadSeries(db));

    JComponent thisThreadButton = null;

    StatsPanelBuilder<ThreadSnapshot> statsBuilder = new StatsPanelBuilder<ThreadSnapshot>(db);
    statsBuilder.addTitle("Threads");
    if (thisThreadButton != null) {
      statsBuilder.addComponent(thisThreadButton);
    }
    // "All live" reads a per-snapshot telemetry value, while "Peak" and "Total started" read
    // database properties and ignore the snapshot argument, so they show the same value whichever
    // snapshot is current.
    statsBuilder.
      addStat("All live:", snapshot -> db.getTelemetryValue(snapshot, 5), ValueFormatter::formatNonNegative).
      addStat("Peak:", snapshot -> db.getPropertyValue(3), ValueFormatter::formatNonNegative).
      addStat("Total started:", snapshot -> db.getPropertyValue(4), ValueFormatter::formatNonNegative);

    return new Pair<Chart<ThreadSnapshot>, JComponent>(telemeterPanel, statsBuilder.build());
  }

  @NotNull
  private Pair<Chart<ThreadSnapshot>, JComponent> createCpuPanel(@NotNull final SnapshotDatabase db,
                                                                 @NotNull TimelineController<ThreadSnapshot> timeline)
  {
    // PERCENT layout and the "CPU time" filter text distinguish this chart from the absolute
    // thread chart.
    Chart<ThreadSnapshot> telemeterPanel =
      GraphBuilder.forEvents(session, db).setTableModel(timeline).setLayoutMode(ChartScale.PERCENT).
        setFilterText("CPU time").
        build();

    // Each call of the supplier rebuilds the series, including the lookups that decide whether the
    // system and kernel lines appear.
    telemeterPanel.setSeriesSupplier(() -> CpuTelemetrySeries.createCpuSeries(db));
    ContextUtil.attachBinding(telemeterPanel, new TopicEntry(HelpTopics.CPU_TELEMETRY, "CPU telemetry"));

    // The single stat has an empty label and formats its telemetry value as seconds under the "CPU
    // Usage" title.
    StatsPanelBuilder<ThreadSnapshot> statsBuilder = new StatsPanelBuilder<ThreadSnapshot>(db).
      addTitle("CPU Usage").
      addStat("", snapshot -> db.getTelemetryValue(snapshot, 10), ValueFormatter::formatSeconds);

    return new Pair<Chart<ThreadSnapshot>, JComponent>(telemeterPanel, statsBuilder.build());
  }

  private static long getCpuTime(SnapshotDatabase db, int eventId) {
    return db.getTelemetryValue(eventId, 6);
  }

  private void showThreadInfo(SnapshotDatabase db, Chart<ThreadSnapshot> timeline, ActionEvent e) {
    EventTable threadTable = db.findTable("Thread");
    if (threadTable == null) {
      throw new ProfilerException("This information is not available");
    }
    AlarmViews.showEvent(session, ContextUtil.createContext(timeline), Row.of(threadTable));
  }
}
