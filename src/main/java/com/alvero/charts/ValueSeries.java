/*
 * Base of the chart series here: a subclass computes a raw value per position, and valueAt
 * multiplies it by the scale fixed at construction.
 */
package com.alvero.charts;

import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * A series whose value at a position a subclass computes, multiplied by the scale.
 */
abstract class ValueSeries extends ChartSeries<ThreadSnapshot> {
  @NotNull
  protected final SnapshotDatabase myDb;
  private final long scale;

  ValueSeries(@NotNull SnapshotDatabase profileDb, @NotNull GraphStyle style, @NotNull Color color, @NotNull String name,
              int seriesIndex, long scale) {
    super(style, color, name);
    this.myDb = profileDb;
    this.scale = scale;
  }

  protected abstract long unscaledValueAt(int position);

  @Override
  public long valueAt(int index) {
    // Every value passes through here, so the scale applies uniformly; with a scale of 1, as
    // CallProbe uses, 120 is shown as 120.
    return unscaledValueAt(index) * scale;
  }
}
