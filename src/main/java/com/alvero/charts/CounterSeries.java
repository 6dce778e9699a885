package com.alvero.charts;

import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.snapshot2.SnapshotDatabase;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * The growth of a counter per second over the interval that ends at each position: a total going
 * from 100 to 160 over 500 ms gives 120. The first position, and a shrinking total, give 0.
 */
final class CounterSeries extends ValueSeries {
  @NotNull
  private final Probe.Counter counter;

  CounterSeries(@NotNull SnapshotDatabase profileDb, @NotNull Probe.Counter counter, @NotNull GraphStyle style,
                @NotNull Color color, @NotNull String name, int seriesIndex, long scale) {
    super(profileDb, style, color, name, seriesIndex, scale);
    this.counter = counter;
  }

  @Override
  protected long unscaledValueAt(int position) {
    if (position == 0) {
      return 0;
    }
    long delta = counter.totalAt(column, position) - counter.totalAt(column, position - 1);
    long time = column.getTimestamp(position) - column.getTimestamp(position - 1);
    return delta > 0 && time > 0 ? delta * 1000 / time : 0;
  }
}
