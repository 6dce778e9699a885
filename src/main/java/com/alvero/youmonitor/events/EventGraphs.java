/*
 * Builds telemetry charts for one metric around build events. The constructor picks a record
 * source (the aggregate for the selected event's machine, or else the first machine that has
 * aggregate data) and wraps it in a shared GraphBuilder. createGraph reconfigures that builder for
 * a metric filter, builds a Chart and attaches extra series. With a selected event, the chart
 * shows that process's own series, a dashed aggregate series and a thread bar at the event's
 * start; with no selection, it shows one aggregate series per machine. Color and scale-menu
 * setters only affect charts built afterwards, while the callbacks are read when a toolbar action
 * runs.
 */
package com.alvero.youmonitor.events;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.DifferentialSeries;
import com.alvero.ak.ad.graph.GraphBuilder;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.b.labels.BasicLabelRenderer;
import com.alvero.ak.ad.b.labels.LabelRenderer;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.TimeUnit2;
import com.alvero.ak.telemetry.ChoiceMenuItem;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.ad.cache.RadioOptionItem;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.ColorPair;
import com.alvero.ui.Spacing;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.snapshot2.RecordSource;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.model.RunEvent;
import com.alvero.youmonitor.model.SystemInfo;
import com.alvero.youmonitor.repository.Session2;
import com.alvero.youmonitor.telemetry.TelemetryData;
import com.alvero.youmonitor.telemetry.TelemetryMetric;
import com.alvero.youmonitor.telemetry.TelemetryRecord;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EventGraphs {
  @NotNull
  private final Session2 dataStore;
  @Nullable
  private final LogEvent selected;

  @Nullable
  private RadioOption scale;
  /**
   * Read only by createGraph: when true, each built chart's action group also gets the scale and
   * time-unit menu items.
   */
  private boolean scaleGraphs = true;
  /**
   * Receives the event found by the Build Timeline toolbar action; while null, that action does
   * nothing.
   */
  @Nullable
  private Consumer<LogEvent> onTimelineSelected;
  /**
   * Receives the event found by the Build Events toolbar action; while null, that action does
   * nothing.
   */
  @Nullable
  private Consumer<LogEvent> onEventSelected;
  @NotNull
  private final ColorPair selectedColor = Theme.PRIMARY;
  /**
   * Line color for aggregate series, read each time createGraph builds them.
   */
  @NotNull
  private ColorPair buildColor = Theme.SECONDARY;

  /**
   * Null when findProcess found no record source, and then every createGraph call returns null.
   * Each createGraph call overwrites this builder's filter text, factories and header before
   * building.
   */
  @Nullable
  public final GraphBuilder<TelemetryRecord> graph;

  public EventGraphs(@NotNull Session2 dataStore, @Nullable LogEvent selected) {
    this.dataStore = dataStore;
    this.selected = selected;

    // Runs after dataStore and selected are assigned, since findProcess reads both.
    RecordSource<TelemetryRecord> recordSource = this.findProcess();

    // null if no telemetry data was found for the build processes
    graph = recordSource != null
      ? GraphBuilder.create(recordSource)
          .setTableModel(new TimelineController(recordSource))
          .setTimeMode(this.scale)
          .setHeaderVisible(false)
      : null;
  }

  /**
   * Returns the aggregate telemetry of the machine that ran the selected event's process, or, with
   * no selection, the aggregate of the first machine that has one.
   */
  private RecordSource<TelemetryRecord> findProcess() {
    if (selected != null) {
      RunEvent process = this.dataStore.getProcess(selected.getLogId());
      if (process != null) {
        return this.dataStore.getAggregate(process.systemInfo.machineId);
      }

    } else {
      for (SystemInfo systemInfo : this.dataStore.getMachines()) {
        TelemetryData buildProcess = this.dataStore.getAggregate(systemInfo.machineId);
        if (buildProcess != null) {
          return buildProcess;
        }
      }
    }

    // Reached when the selected event has no process, its machine has no aggregate, or no machine
    // has an aggregate.
    return null;
  }

  /**
   * Appends the scale radio items and the Uptime/Clock time choices to the chart's existing action
   * group, all bound to the chart's record source.
   */
  private static void addScaleOptions(@NotNull Chart<TelemetryRecord> graph) {
    ActionGroup group = graph.getActionGroup();
    if (group == null) {
      Assertions.assertionFailed();
    }

    RecordSource source = graph.getRecordSource();
    group.addSeparator("Scale Graphs to");
    
    for (RadioOption option : RadioOption.ALL) {
      group.add(new RadioOptionItem(source, option));
    }

    group.addSeparator("Show Time as");

    group.add(new ChoiceMenuItem(source, TimeUnit2.UPTIME, "Uptime"));
    group.add(new ChoiceMenuItem(source, TimeUnit2.CLOCK_TIME, "Clock"));
  }

  /**
   * Stores the scale and, when a builder exists, passes it to the builder's time mode so that
   * later builds use it.
   */
  public void setScale(@Nullable RadioOption scale) {
    this.scale = scale;
    if (this.graph != null) {
      this.graph.setTimeMode(scale);
    }
  }

  public void setScaleGraphs(boolean scaleGraphs) {
    this.scaleGraphs = scaleGraphs;
  }

  public void setOnTimelineSelected(@NotNull Consumer<LogEvent> onTimelineSelected) {
    this.onTimelineSelected = onTimelineSelected;
  }

  public void setOnEventSelected(@NotNull Consumer<LogEvent> onEventSelected) {
    this.onEventSelected = onEventSelected;
  }

  public void setBuildColor(@NotNull ColorPair buildColor) {
    this.buildColor = buildColor;
  }

  /**
   * Returns null when there is no builder, no process for the selected event, no aggregate, or no
   * metric matching filter; otherwise returns a newly built chart with its extra series.
   */
  @Nullable
  public Chart<TelemetryRecord> createGraph(@NotNull String filter) {
    if (this.graph == null) return null;

    Session2 dataStore = this.dataStore;
    List<ChartSeries<TelemetryRecord>> extraSeries = new ArrayList<>();
    TelemetryMetric metric;
    int mappedEventIndex;

    if (this.selected != null) {
      RunEvent process = dataStore.getProcess(this.selected.getLogId());
      if (process == null) {
        return null;
      }

      // The CPU count is used by createSeries to normalise cumulative metrics.
      int cpuCount = process.systemInfo.getCpuCount();

      // The selected-process series is optional: missing details or a missing metric only omit it,
      // while the aggregate below is required.
      TelemetryData selectedProcess = dataStore.getDetails(this.selected);
      if (selectedProcess != null) {
        TelemetryMetric selectedMetric = selectedProcess.findMetric(filter);
        if (selectedMetric != null) {
          ChartSeries<TelemetryRecord> selectedSeries = this.createSeries(selectedMetric, selectedProcess, cpuCount, "Selected process", this.selectedColor, 3F);
          extraSeries.add(selectedSeries);
        }
      }

      TelemetryData buildProcess = dataStore.getAggregate(process.systemInfo.machineId);
      if (buildProcess == null) {
        return null;
      }

      metric = buildProcess.findMetric(filter);
      if (metric == null) {
        return null;
      }

      ChartSeries<TelemetryRecord> series = this.createSeries(metric, buildProcess, cpuCount, "All build processes on " + process.systemInfo.getHostName(), this.buildColor, 3F);
      // A dashed stroke keeps the aggregate line apart from the solid selected-process line: 1.5
      // units drawn, then a 3-unit gap, at the width set in createSeries.
      series.setStroke(new BasicStroke(series.getStrokeWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{1.5F, 3F}, 0));
      extraSeries.add(series);

      // Index of the aggregate record matching the selected event's start time, used below to
      // place the thread bar.
      mappedEventIndex = buildProcess.findIndex(this.selected.getStartTime());
    } else {
      TelemetryData anyProcess = null;

      // Each machine with both an aggregate and the metric adds its own series, labeled with its
      // host name.
      for (SystemInfo systemInfo : dataStore.getMachines()) {
        TelemetryData buildProcess = dataStore.getAggregate(systemInfo.machineId);
        if (buildProcess == null) {
          continue;
        }

        TelemetryMetric buildMetric = buildProcess.findMetric(filter);
        if (buildMetric == null) {
          continue;
        }

        // anyProcess ends up as the last matching machine, and its metric supplies the filter text
        // and header below.
        anyProcess = buildProcess;
        extraSeries.add(this.createSeries(buildMetric, buildProcess, systemInfo.getCpuCount(), systemInfo.getHostName(), this.buildColor, 3F));
      }

      if (anyProcess == null) {
        return null;
      }

      metric = anyProcess.findMetric(filter);
      if (metric == null) {
        Assertions.assertionFailed();
      }

      // This -1 is never read, because the thread bar is added only when an event is selected.
      mappedEventIndex = -1;
    }

    List<GraphBuilder.Factory2<LabelRenderer<TelemetryRecord>, TelemetryRecord>> labelRendererFactories = new ArrayList<>();
    // When hovered, the label is prefixed with "Time: " and the value formatted as a duration in
    // the axis display unit, before the base renderer draws.
    labelRendererFactories.add(graph -> new BasicLabelRenderer<TelemetryRecord>() {
      @Override
      public void draw(@NotNull Chart<TelemetryRecord> graph, int index, long value, boolean hovered, @NotNull PanelBuilder b) {
        if (hovered) {
          b.addText("Time: ");
          b.addText(ValueFormatter.formatDurationFull(value, graph.getAxis().getConverter().getDisplayUnit()));
        }
        super.draw(graph, index, value, hovered, b);
      }
    });

    // The filter text is the resolved metric's name, not the raw filter argument.
    this.graph.setFilterText(metric.name);
    this.graph.setExtraFactories(labelRendererFactories);
    // Each chart gets a toolbar whose two actions look up the event at the pointer and pass it to
    // the matching callback.
    this.graph.setToolbarFactory(graph -> {
      ActionGroup group = new ActionGroup();

      group.addSeparator("View Nearest Event in");
      group.add(new BuildTimelineAction(graph));
      group.add(new BuildEventsAction(graph));

      return group;
    });

    this.graph.setHeaderFactory(metric.createHeaderFactory());
    // This local chart shadows the builder field, so from here this.graph is the builder and graph
    // is the new chart.
    @NotNull Chart<TelemetryRecord> graph = this.graph.build();

    if (this.scaleGraphs) {
      EventGraphs.addScaleOptions(graph);
    }

    // Width is fixed at 200, and height is 8.0 scaled through Spacing.
    graph.setPreferredSize(new Dimension(200, Spacing.scale(8.0)));
    // The extra series are added after build, alongside whatever the builder created.
    graph.addSeries(extraSeries);

    if (this.selected != null) {
      TimelineController model = this.graph.getTableModel();
      if (model == null) {
        Assertions.assertionFailed();
      }
      // Marks mappedEventIndex on the chart using the records held by the builder's table model.
      TimelineUtil.addThreadBar(model.getRecords(), graph, mappedEventIndex);
    }

    return graph;
  }

  /**
   * Builds a line series for one metric of a telemetry source, with the given tooltip, color and
   * stroke width.
   */
  @NotNull
  private ChartSeries<TelemetryRecord> createSeries(@NotNull TelemetryMetric metric, @NotNull TelemetryData process, int cpuCount, @NotNull String tooltip, 
                                      @NotNull Color color, float stroke) {
    ChartSeries<TelemetryRecord> result;
    // Cumulative metrics are drawn as a rate through DifferentialSeries wrapped around the raw
    // series, not as raw totals.
    if (metric.isCumulative()) {
      ProcessSeries series = new ProcessSeries(process, metric, GraphStyle.ABSOLUTE_LINE, color, tooltip);
      result = new DifferentialSeries<TelemetryRecord>(series) {
        @Override
        protected long rate(long oldValue, long newValue) {
          // Percentage per CPU, capped at 100: for example, oldValue 200, cpuCount 4 and newValue
          // 100 give 100*200/4/100 = 50.
          return Math.min(100, MathUtil.round(100.0 * oldValue / cpuCount / newValue));
        }
      };

    } else {
      // Non-cumulative metrics read the record value directly, in the same way as ProcessSeries.
      result = new ChartSeries<TelemetryRecord>(GraphStyle.ABSOLUTE_LINE, color, tooltip) {
        @Override
        public long valueAt(int index) {
          int mappedIndex = this.column.getRecordIndex(index);
          return process.getRecord(mappedIndex).getColumnValue(metric.column);
        }
      };
    }

    result.setStrokeWidth(stroke);

    return result;
  }

  /**
   * Converts the pointer's x to a time offset on the axis, adds the source start time, and returns
   * the event with the latest start at or before that time, or null when none starts by then.
   */
  @Nullable
  private LogEvent findEventAt(@NotNull Chart<TelemetryRecord> graph, @NotNull DataContext ctx) {
    int x = ctx.requireValue(DataKeys.PointKey).x;
    long lag = graph.getAxis().xToTime(x);

    long globalDistance = Long.MAX_VALUE;
    LogEvent currentEvent = null;
    long time = graph.getRecordSource().getStartTime() + lag;
    for (LogEvent event : this.dataStore.getEvents()) {
      long distance = time - event.getStartTime();
      // Example: at time 1000, events starting at 400, 900 and 1200 give distances 600, 100 and
      // -200, so 900 wins; on equal distances, the earlier event in getEvents order stays.
      if (distance >= 0 && distance < globalDistance) {
        globalDistance = distance;
        currentEvent = event;
      }
    }

    return currentEvent;
  }

  /**
   * Toolbar action that hands the event nearest before the pointer to onTimelineSelected.
   */
  private final class BuildTimelineAction extends ToolbarAction {
    @NotNull
    private final Chart<TelemetryRecord> series;

    protected BuildTimelineAction(@NotNull Chart<TelemetryRecord> series) {
      this.series = series;
      this.setText2("Build Timeline");
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
      LogEvent matchingEvent = EventGraphs.this.findEventAt(series, ctx);
      if (matchingEvent != null && EventGraphs.this.onTimelineSelected != null) {
        EventGraphs.this.onTimelineSelected.accept(matchingEvent);
      }
    }
  }

  /**
   * Does the same lookup as BuildTimelineAction, but the result goes to onEventSelected.
   */
  private final class BuildEventsAction extends ToolbarAction {
    @NotNull
    private final Chart<TelemetryRecord> series;

    protected BuildEventsAction(@NotNull Chart<TelemetryRecord> series) {
      this.series = series;
      this.setText2("Build Events");
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
      LogEvent matchingEvent = EventGraphs.this.findEventAt(series, ctx);
      if (matchingEvent != null && EventGraphs.this.onEventSelected != null) {
        EventGraphs.this.onEventSelected.accept(matchingEvent);
      }
    }
  }

  /**
   * Raw per-record series for one metric, wrapped by DifferentialSeries for cumulative metrics.
   */
  private static class ProcessSeries extends ChartSeries<TelemetryRecord> {
    @NotNull
    private final TelemetryData process;
    @NotNull
    private final TelemetryMetric metric;

    public ProcessSeries(@NotNull TelemetryData process, @NotNull TelemetryMetric metric, @NotNull GraphStyle style, @NotNull Color color, @NotNull String tooltip) {
      super(style, color, tooltip);
      this.process = process;
      this.metric = metric;
    }

    @Override
    public long valueAt(int index) {
      // Maps the chart column index to a record index before reading the metric's column.
      int mappedIndex = this.column.getRecordIndex(index);
      return this.process.getRecord(mappedIndex).getColumnValue(this.metric.column);
    }
  }
}
