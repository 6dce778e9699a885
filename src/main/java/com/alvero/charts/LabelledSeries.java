package com.alvero.charts;

import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.snapshot2.SnapshotDatabase;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * A series with a text at each position, such as what the largest value of the interval belongs
 * to; an empty text means none.
 */
public abstract class LabelledSeries extends ValueSeries {
  LabelledSeries(@NotNull SnapshotDatabase profileDb, @NotNull GraphStyle style, @NotNull Color color, @NotNull String name,
                 int seriesIndex, long scale) {
    super(profileDb, style, color, name, seriesIndex, scale);
  }

  @NotNull
  public abstract String labelAt(int position);
}
