/*
 * Shows heap memory over time with a pool selector beside it. buildBreakdown fills a color map
 * with an all-pools entry and one entry per heap pool, and the selector lists those keys. Picking
 * an option runs updateChart, which has createSeries plot either every pool as stacked additive
 * lines or just the chosen pool. The "Used:" stat and the chart both read a pool's low telemetry
 * kind and multiply by 1024. refreshSeries must run after the selector and chart exist, because it
 * sets options and series on both.
 */
package com.alvero.ak.telemetry;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AllPoolsDescriptor;
import com.alvero.snapshot2.PoolDescriptor;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.ColorProvider;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.ak.ad.graph.ScaledSeries;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.ChartScale;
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

public final class HeapMemoryView {
  /**
   * Telemetry values are multiplied by this to give bytes, so a stored 3 becomes 3072.
   */
  private final static long kilobyte = 1024;
  @NotNull private final SnapshotDatabase myDb;
  @NotNull private final StatsPanelBuilder<ThreadSnapshot> chartBuilder;
  @NotNull private final JComponent component;
  @NotNull private final Chart<ThreadSnapshot> chartPanel;
  @NotNull private final OptionSelector<PoolDescriptor> selector;
  @NotNull private PoolDescriptor selected;
  /**
   * Insertion order is kept: on first fill the selector lists the all-pools entry first, then the
   * pools from last to first.
   */
  @NotNull private final HashMap<PoolDescriptor, Color> colors;

  @NotNull
  public static Pair<Chart<ThreadSnapshot>, JComponent> create(
    @NotNull SessionComponent component, @NotNull SnapshotDatabase db,
    @NotNull TimelineController<ThreadSnapshot> timeline) {
    final HeapMemoryView view = new HeapMemoryView(component, db, timeline);
    return new Pair<>(view.chartPanel, view.component);
  }

  private HeapMemoryView(
    @NotNull SessionComponent component, @NotNull SnapshotDatabase db,
    @NotNull TimelineController<ThreadSnapshot> timeline) {
    selector = new OptionSelector<>();
    colors = new LinkedHashMap<>();
    this.myDb = db;
    this.chartBuilder = new StatsPanelBuilder<>(db);

    // Labels read the color map when drawn, so every option must already have a color;
    // refreshSeries fills the map before setting the options.
    selector.setOptionLabeler(pool -> new Pair<>(new ColorProvider(colors.get(pool)), pool.toString()));
    selector.setText("Heap Memory");
    selector.setOnSelect(pool -> updateChart());
    chartPanel = TimelineUtil
      .createThreadView(component, db, timeline, ChartScale.BYTE, 500 * kilobyte, "Heap memory");
    // Fires refreshSeries once, on the first value other than -1, so the pool list is rebuilt
    // after real data arrives; the reported flag stops later values from rebuilding it again.
    chartBuilder.addComponent(selector).setOnUpdate(new IntConsumer() {
      private boolean reported;

      @Override
      public void accept(int value) {
        // rebuild the pool list once the first telemetry value arrives
        if (value != -1 && !reported) {
          reported = true;
          refreshSeries();
        }
      }
    }).addStat("Used:", this::getUsedBytes, ValueFormatter::formatMemory);
    // Runs once during construction so the selector and chart have options and series before any
    // data arrives.
    refreshSeries();
    this.component = chartBuilder.build();
  }

  private long getMaxBytes(int index) {
    final PoolDescriptor pool = getSelectedItem();
    return kilobyte * myDb.getTelemetryValue(index, pool.getKindHigh());
  }

  private long getUsedBytes(int index) {
    final PoolDescriptor pool = getSelectedItem();
    return kilobyte * myDb.getTelemetryValue(index, pool.getKindLow());
  }

  private long getTotalBytes(int index) {
    return (kilobyte * getSelectedItem().getTotalSize());
  }

  private void refreshSeries() {
    selected = buildBreakdown(myDb, colors);
    selector.setOptions(new ArrayList<>(colors.keySet()));
    selector.setSelected(selected);
    updateChart();
  }

  @NotNull
  public static AllPoolsDescriptor buildBreakdown(@NotNull SnapshotDatabase db, @NotNull HashMap<PoolDescriptor, Color> colors) {
    final AllPoolsDescriptor selected = new AllPoolsDescriptor(db);
    // Example: with 3 heap pools, pools 0 to 2 take COLORS[0] to COLORS[2] and the all-pools entry
    // takes the palette's last color.
    colors.put(selected, ChartSeries.COLORS[ChartSeries.COLORS.length - 1]);
    final PoolDescriptor[] entries = getHeapEntries(db);
    // Walking backwards decides the map's insertion order and so the order of the selector
    // options.
    for (int i = entries.length - 1; i >= 0; i--) {
      colors.put(entries[i], ChartSeries.COLORS[i]);
    }
    return selected;
  }

  @NotNull
  private static PoolDescriptor[] getHeapEntries(SnapshotDatabase db) {
    return db.getHeapPools();
  }

  private void updateChart() {
    chartPanel.setSeries(createSeries(myDb, getSelectedItem(), colors));
    chartBuilder.refreshValues();
  }

  @NotNull
  public static List<? extends ChartSeries<ThreadSnapshot>> createSeries(
    @NotNull SnapshotDatabase db, @NotNull PoolDescriptor selected,
    @NotNull HashMap<PoolDescriptor, Color> colors) {
    final ArrayList series = new ArrayList<>();
    PoolDescriptor[] items;
    // With all pools selected, one series is drawn per heap pool, stacked by ADDITIVE_LINE; with
    // no pools reported, the all-pools descriptor is plotted alone using its own low kind.
    if (selected instanceof AllPoolsDescriptor) {
      items = getHeapEntries(db);
      if (items.length == 0) {
        items = new PoolDescriptor[] { selected };
      }
    } else {
      items = new PoolDescriptor[] { selected };
    }
    for (PoolDescriptor item : items) {
      final Color color = colors.get(item);
      // Every plotted item must have a color from buildBreakdown; a missing one fails the
      // assertion.
      if (color == null) {
        Assertions.fail();
      }
      // The 1024 factor gives the same kilobyte-to-byte conversion as the "Used:" stat.
      series.add(new ScaledSeries(db, GraphStyle.ADDITIVE_LINE, color, "Used " + item.getName(), item.getKindLow(),
                                  1024L));
    }
    return series;
  }

  @NotNull
  private PoolDescriptor getSelectedItem() {
    return selector.getSelected();
  }
}
