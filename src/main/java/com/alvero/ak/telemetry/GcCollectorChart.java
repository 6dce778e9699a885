/*
 * Builds a per-second GC count chart with a selector that switches it between all collections and
 * up to two individual collectors. The selector starts with only an All Collectors entry. The
 * stats panel's update callback adds entries for collectors whose names the database reports, does
 * this once, and then refreshes. Every selection change goes through refresh, which replaces the
 * chart series and re-reads the stats, both keyed by the selected entry's generation value.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.ObjectGcNames;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.BoolFlag;
import com.alvero.util.Pair;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GcCollectorChart {

  @NotNull private final SnapshotDatabase myDb;
  @NotNull private final StatsPanelBuilder<ThreadSnapshot> chartBuilder;
  @NotNull private final JComponent component;
  @NotNull private final Chart<ThreadSnapshot> series;
  /**
   * Shared by the stats lambda, the update callback and refresh. Its selected entry decides which
   * telemetry index is charted and counted.
   */
  @NotNull private final OptionSelector<CollectorEntry> collectorList = new OptionSelector<>();

  /**
   * Pairs a display name with the telemetry index that is passed to getTelemetryValue and
   * buildSeries; toString gives the name.
   */
  static class CollectorEntry {
    final int generation;
    @NotNull
    public final String myName;

    public CollectorEntry(@NotNull String name, int generation) {
      myName = name;
      this.generation = generation;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  @NotNull
  public static Pair<Chart<ThreadSnapshot>, JComponent> create(
      @NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull TimelineController<ThreadSnapshot> controller) {
    GcCollectorChart chart = new GcCollectorChart(session, db, controller);
    // Only the chart and the panel are returned. The instance stays reachable through the
    // listeners that call refresh.
    return new Pair<>(chart.series, chart.component);
  }

  private GcCollectorChart(
      @NotNull SessionComponent session,
      @NotNull SnapshotDatabase db,
      @NotNull TimelineController<ThreadSnapshot> controller) {

    myDb = db;

    series = TimelineUtil.createThreadView(
        session,
        db,
        controller,
        ChartScale.ABSOLUTE_PER_SEC,
        10L,
        "GC count");

    chartBuilder = new StatsPanelBuilder<>(db);

    collectorList.setOptionLabeler(
        tg -> new Pair<>(null, tg.myName));
    collectorList.setText("Garbage Collections");
    collectorList.setOnSelect(t -> refresh());

    // Selecting the total entry up front gives getSelectedEntry a value before any collector name
    // is known.
    CollectorEntry total = new CollectorEntry("All Collectors", SnapshotDatabase.ALL_GC_COLLECTIONS);
    collectorList.setOptions(List.of(total));
    collectorList.setSelected(total);

    // A BoolFlag holds the built state because the lambda cannot assign a captured local variable.
    BoolFlag listBuilt = new BoolFlag();
    chartBuilder
        .addComponent(collectorList)
        .addTotalAndWindowStats(i -> db.getTelemetryValue(i, getSelectedEntry().generation), ValueFormatter::formatNonNegative)
        .setOnUpdate(v -> {
          // The collector list is built once, when the collector names become known
          if (v < 0 || listBuilt.isSet()) return;

          ArrayList<CollectorEntry> options = new ArrayList<>();
          options.add(total);
          // Name slots 1 and 2 become entries for indices 7 and 8, the only per-collector values
          // buildSeries accepts. A slot with no name is left out.
          String firstName = getCollectorName(db, 1);
          if (firstName != null) options.add(new CollectorEntry(firstName, 7));
          String secondName = getCollectorName(db, 2);
          if (secondName != null) options.add(new CollectorEntry(secondName, 8));

          // While no name is known the flag stays clear, so a later update tries again. Once at
          // least one name is found, the list is set and then never rebuilt.
          if (options.size() > 1) {
            listBuilt.set(true);
            collectorList.setOptions(options);
            refresh();
            collectorList.updateLabel();
          }
        });

    component = chartBuilder.build();
  }

  @Nullable
  public static String getCollectorName(@NotNull SnapshotDatabase db, int gen) {
    // A name that ObjectGcNames treats as young becomes Minor (name), and an old one becomes Major
    // (name). An empty name for gen 2 becomes Collector 2, and a missing key gives null.
    String result = db.getStringForName("collector.name." + gen);
    return result == null ? null : ObjectGcNames.isYoungGen(result) ? "Minor (" + result + ")" :
        ObjectGcNames.isOldGen(result) ? "Major (" + result + ")" :
            result.isEmpty() ? "Collector " + gen :
                result;
  }

  @NotNull
  private CollectorEntry getSelectedEntry() {
    return collectorList.getSelected();
  }

  private void refresh() {
    series.setSeries(List.of(buildSeries(myDb, getSelectedEntry().generation)));
    chartBuilder.refreshValues();
  }

  @NotNull
  public static ChartSeries<ThreadSnapshot> buildSeries(@NotNull SnapshotDatabase db, int generation) {
    // Any index other than the three that an entry can carry throws UnexpectedTypeException.
    if (generation != 7 &&
        generation != 8 &&
        generation != SnapshotDatabase.ALL_GC_COLLECTIONS) {
      throw new UnexpectedTypeException(generation);
    }

    ScaledSeries values = new ScaledSeries(db, GraphStyle.FILLED_HISTOGRAM, Theme.GC_COLOR, "Collections", generation, 1L);
    return new ExceptionRateCalculator(values);
  }
}
