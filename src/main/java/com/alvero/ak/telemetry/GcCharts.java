/*
 * Builds the fallback GC chart: a percent-scaled "GC time" chart fed by a single series, paired
 * with a stats panel that carries only a title. gcTimeSeries wraps a ScaledSeries with factor 1 in
 * a DerivedSeries, and createGcChart asks for it lazily through the chart's series supplier, which
 * receives the database and the line style.
 */
package com.alvero.ak.telemetry;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphBuilder;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.ui.telemetry.graph.DerivedSeries;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Pair;

import java.util.Collections;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class GcCharts {
  @NotNull
  public static Pair<Chart<ThreadSnapshot>, JComponent> createGcChart(
    @NotNull final SessionComponent component, @NotNull final SnapshotDatabase db,
    @NotNull final TimelineController<ThreadSnapshot> timelineController) {
    final Chart<ThreadSnapshot> chart =
      GraphBuilder.forEvents(component, db).setTableModel(timelineController).setLayoutMode(ChartScale.PERCENT).setTitle("GC time").build();
    // The supplier builds a fresh one-element list each time the chart asks, so the series always
    // reads the current database.
    chart.setSeriesSupplier(() -> Collections.singletonList(gcTimeSeries(db, GraphStyle.DOMINATING_LINE)));
    final StatsPanelBuilder<ThreadSnapshot> builder = new StatsPanelBuilder<>(db);
    builder.addTitle("Time Spent in GC");
    // The panel from builder.build() goes with the chart as the second pair element, matching how
    // callers pass chart and panel to addChart.
    return new Pair<>(chart, builder.build());
  }

  @NotNull
  public static ChartSeries<ThreadSnapshot> gcTimeSeries(@NotNull SnapshotDatabase db, @NotNull GraphStyle style) {
    // telemetry kind 9 holds the GC time
    return new DerivedSeries(new ScaledSeries(db, style, Theme.GC_TIME, "Time spent in GC", 9, 1L));
  }

  private static long readGcTime(SnapshotDatabase db, int frameIndex) {
    return db.getTelemetryValue(frameIndex, 9);
  }
}
