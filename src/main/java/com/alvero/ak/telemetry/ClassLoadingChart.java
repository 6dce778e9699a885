/*
 * Builds the class-loading timeline: a chart with one absolute-scale series of loaded classes, and
 * a side panel with a details button and two stats. The chart and the panel are returned together
 * as a Pair. The chart's series come from createSeries, which can also be called on its own.
 */
package com.alvero.ak.telemetry;

import com.alvero.ui.ActionButton;
import com.alvero.ui.Fonts;
import com.alvero.ak.alarms.AlarmViews;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Pair;
import com.alvero.util.ProfilerException;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ClassLoadingChart {
  @NotNull
  public static Pair<Chart<ThreadSnapshot>, JComponent> create(
      @NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull TimelineController<ThreadSnapshot> controller) {
    Chart<ThreadSnapshot> chart = TimelineUtil.createThreadView(
        session,
        db,
        controller,
        ChartScale.ABSOLUTE,
        1000L,
        "Loaded classes");
    // The chart is created without data series and filled here. Its series reads telemetry index
    // 4, the same index that the Currently loaded stat shows.
    chart.setSeries(createSeries(db));

    ActionButton viewDetailsButton = new ActionButton("detail", "View individual class load and unload events", e -> {
      // The table is looked up on each click. If the database lacks it, the click throws
      // ProfilerException with a message instead of opening an event view.
      EventTable table = db.findTable("Class Loading");
      if (table == null) {
        throw new ProfilerException("This information is not available");
      }
      AlarmViews.showEvent(session, ContextUtil.createContext(chart), Row.of(table));
    });
    viewDetailsButton.setFont(Fonts.getSmallFont());

    // Currently loaded reads index 4 at the point i that the panel passes in. Total unloaded
    // ignores i and reads counter 2, so only the first stat follows the timeline.
    StatsPanelBuilder<ThreadSnapshot> panel = new StatsPanelBuilder<>(db)
        .addTitle("Classes")
        .addComponent(viewDetailsButton)
        .addStat("Currently loaded:", i -> db.getTelemetryValue(i, 4), ValueFormatter::formatNonNegative)
        .addStat("Total unloaded:", i -> db.getCounterValue(2), ValueFormatter::formatNonNegative);

    return new Pair<>(chart, panel.build());
  }

  @NotNull
  public static List<? extends ChartSeries<ThreadSnapshot>> createSeries(@NotNull SnapshotDatabase db) {
    ScaledSeries loadedClasses = new ScaledSeries(
        db,
        GraphStyle.DOMINATING_LINE,
        Theme.CLASSES_COLOR,
        "Loaded classes",
        4,
        1L);

    // The raw List lets the singleton of ScaledSeries be returned under the wildcard type.
    // Collections.singletonList is immutable, so callers cannot add series to it.
    List result = Collections.singletonList(loadedClasses);

    return result;
  }
}
