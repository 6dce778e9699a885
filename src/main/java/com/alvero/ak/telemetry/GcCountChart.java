/*
 * Builds a per-second GC count chart whose selector lists the database's aggregate GC group and
 * each per-collector group, each with a colored icon. The colors map is the shared state:
 * assignColors fills it, its keys become the selector options, the labeler draws its colors, and
 * buildSeries looks up each series color in it. On the first update with a segment other than -1,
 * updateSelection fills the list and selects the aggregate group. Later selection changes call
 * refresh, which rebuilds the series and the stats.
 */
package com.alvero.ak.telemetry;

import com.alvero.ui.ColorIcon;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.util.Assertions;
import com.alvero.util.Pair;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class GcCountChart {
  @NotNull private final SnapshotDatabase myDb;
  @NotNull private final StatsPanelBuilder<ThreadSnapshot> chartBuilder;
  @NotNull private final JComponent component;
  @NotNull private final Chart<ThreadSnapshot> dataSeries;
  @NotNull private final OptionSelector<SnapshotDatabase.TelemetryGroup> collectorList = new OptionSelector<>();

  /**
   * A LinkedHashMap keeps insertion order, so the option list built from keySet puts the aggregate
   * first, then the collectors from last index to first. With collectors c0 and c1 the order is
   * aggregate, c1, c0.
   */
  @NotNull private final HashMap<SnapshotDatabase.TelemetryGroup, Color> colors = new LinkedHashMap<>();

  @NotNull
  public static Pair<Chart<ThreadSnapshot>, JComponent> create(
      @NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull TimelineController<ThreadSnapshot> controller) {
    GcCountChart chart = new GcCountChart(session, db, controller);
    return new Pair<>(chart.dataSeries, chart.component);
  }

  private GcCountChart(
      @NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull TimelineController<ThreadSnapshot> controller) {

    myDb = db;
    dataSeries = TimelineUtil.createThreadView(
        session,
        myDb,
        controller,
        ChartScale.ABSOLUTE_PER_SEC,
        10L,
        "GC count");

    chartBuilder = new StatsPanelBuilder<>(db);

    collectorList.setOptionLabeler(tg -> new Pair<>(new ColorIcon(colors.get(tg), 10, 10), tg.myName));
    collectorList.setText("Garbage Collections");
    collectorList.setOnSelect(t -> refresh());

    chartBuilder
        .addComponent(collectorList)
        .addTotalAndWindowStats(i -> db.getTelemetryValue(i, getSelectedCollector().groupId), ValueFormatter::formatNonNegative)
        .setOnUpdate(new IntConsumer() {
          // This is set on the first accepted update and never cleared, so updateSelection runs at
          // most once per chart.
          private boolean selectionPending;

          // Fills the collector list once, when the first data arrives
          @Override
          public void accept(int segment) {
            if (segment == -1 || selectionPending) return;

            selectionPending = true;
            updateSelection();
          }
        });

    component = chartBuilder.build();
  }

  private void updateSelection() {
    SnapshotDatabase.TelemetryGroup tg = assignColors(myDb, colors);
    collectorList.setOptions(new ArrayList<>(colors.keySet()));
    collectorList.setSelected(tg);

    refresh();
  }

  @NotNull
  private static SnapshotDatabase.TelemetryGroup[] getCollectors(@NotNull SnapshotDatabase db) {
    return db.getGcCounters();
  }

  @NotNull
  public static SnapshotDatabase.TelemetryGroup assignColors(@NotNull SnapshotDatabase db, @NotNull HashMap<SnapshotDatabase.TelemetryGroup, Color> colors) {
    // The aggregate takes the last palette color and each collector takes the color at its own
    // index, so three collectors use COLORS[0], COLORS[1] and COLORS[2]. The aggregate is returned
    // so the caller can select it.
    SnapshotDatabase.TelemetryGroup aggregate = db.getAllGcCounters();
    colors.put(aggregate, ChartSeries.COLORS[ChartSeries.COLORS.length - 1]);

    SnapshotDatabase.TelemetryGroup[] byCollector = getCollectors(db);
    for (int i = byCollector.length - 1; i >= 0; i--) {
      colors.put(byCollector[i], ChartSeries.COLORS[i]);
    }

    return aggregate;
  }

  @NotNull
  private SnapshotDatabase.TelemetryGroup getSelectedCollector() {
    return collectorList.getSelected();
  }

  private void refresh() {
    dataSeries.setSeries(buildSeries(myDb, getSelectedCollector(), colors));
    chartBuilder.refreshValues();
  }

  @NotNull
  public static List<? extends ChartSeries<ThreadSnapshot>> buildSeries(
      @NotNull SnapshotDatabase db,
      @NotNull SnapshotDatabase.TelemetryGroup selection,
      @NotNull HashMap<SnapshotDatabase.TelemetryGroup, Color> colors) {
    ArrayList<ChartSeries<ThreadSnapshot>> valueList = new ArrayList<>();

    GraphStyle graphStyle;
    SnapshotDatabase.TelemetryGroup[] collectors;

    // Selecting the aggregate draws one additive line per collector group. Any other selection
    // draws only that group, as a dominating line.
    if (selection.equals(db.getAllGcCounters())) {
      collectors = getCollectors(db);
      graphStyle = GraphStyle.ADDITIVE_LINE;
    } else {
      collectors = new SnapshotDatabase.TelemetryGroup[]{selection};
      graphStyle = GraphStyle.DOMINATING_LINE;
    }

    for (SnapshotDatabase.TelemetryGroup collector : collectors) {
      // Colors come from the map that assignColors filled, so that call must run on the same map
      // before any series is built.
      Color color = colors.get(collector);
      if (color == null) {
        Assertions.check();
      }

      ScaledSeries values = new ScaledSeries(db, graphStyle, color, "Collections: " + collector.myName, collector.groupId, 1L);
      valueList.add(new ExceptionRateCalculator(values));
    }

    // The raw List hands the concrete list back under the wildcard return type without copying it.
    List result = valueList;

    return result;
  }
}
