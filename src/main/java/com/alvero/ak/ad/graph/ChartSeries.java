package com.alvero.ak.ad.graph;

import com.alvero.ak.ad.model.RecordColumn;

import java.awt.Color;
import java.awt.Stroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One line or histogram of a chart: a value at each position of the chart's record column.
 */
public abstract class ChartSeries<RecordType> {
  /**
   * Colors given to series in order, for example one per memory pool or garbage collector.
   */
  @NotNull
  public static final Color[] COLORS = {
    new Color(0x3d7fd6), new Color(0xe8833a), new Color(0x4caf50), new Color(0xc94a4a),
    new Color(0x8e6bbf), new Color(0x9c7a4a), new Color(0xd66bb0), new Color(0x7f7f7f),
    new Color(0xb5b533), new Color(0x2fb5c4),
  };

  @NotNull
  public final GraphStyle style;
  @NotNull
  public final Color color;
  @NotNull
  public final String name;
  /**
   * Singular and plural names of what is counted; null shows plain values.
   */
  @Nullable
  public UnitLabels units;
  /**
   * The chart's record column, set by attach.
   */
  protected RecordColumn<RecordType> column;
  @Nullable
  private Stroke stroke;
  private float strokeWidth;

  protected ChartSeries(@NotNull GraphStyle style, @NotNull Color color, @NotNull String name) {
    this.style = style;
    this.color = color;
    this.name = name;
    this.strokeWidth = style.getStrokeWidth();
  }

  /**
   * The value at a position of the record column.
   */
  public abstract long valueAt(int index);

  public void attach(@NotNull RecordColumn<RecordType> column) {
    this.column = column;
  }

  /**
   * A stroke of its own, for example a dashed one; null draws a plain line of the stroke width.
   */
  @Nullable
  public Stroke getStroke() {
    return stroke;
  }

  public void setStroke(@Nullable Stroke stroke) {
    this.stroke = stroke;
  }

  public float getStrokeWidth() {
    return strokeWidth;
  }

  public void setStrokeWidth(float strokeWidth) {
    this.strokeWidth = strokeWidth;
  }

  /**
   * Whether each point of the line gets a marker.
   */
  public boolean hasMarkers() {
    return false;
  }
}
