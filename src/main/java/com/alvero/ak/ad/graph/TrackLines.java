package com.alvero.ak.ad.graph;

import com.alvero.ak.telemetry.ChartScale;

import org.jetbrains.annotations.NotNull;

/**
 * The vertical scale of a chart view: maps values to y pixels, with the top at a round value above
 * the largest one shown, and places the horizontal grid lines. Line 0 is the bottom edge and the
 * last line the top edge; both are fixed, the ones between mark quarters of the top value.
 */
public final class TrackLines {
  private static final int LINE_COUNT = 5;

  @NotNull
  private final ChartScale scaleModel;
  private int height;

  public TrackLines(@NotNull com.alvero.ak.ad.model.ChartScale unit) {
    scaleModel = new ChartScale(unit);
  }

  /**
   * Fits the scale to the largest value and the view's height.
   */
  public void update(long maxValue, int height) {
    this.height = height;
    scaleModel.setScale(scaleModel.niceCeiling(Math.max(0, maxValue)));
  }

  /**
   * The automatic scale; its value is the top until a larger value needs a higher one.
   */
  @NotNull
  public ChartScale getScaleModel() {
    return scaleModel;
  }

  /**
   * The y of a value: 0 at the bottom pixel, the top value at y 0. For height 101 and top 100, 25
   * gives 75.
   */
  public double toPixel(long value) {
    long top = Math.max(1, scaleModel.getScale());
    return (height - 1) - (double) value * (height - 1) / top;
  }

  public int count() {
    return LINE_COUNT;
  }

  public boolean isFixed(int line) {
    return line == 0 || line == LINE_COUNT - 1;
  }

  public int getPosition(int line) {
    return (height - 1) - line * (height - 1) / (LINE_COUNT - 1);
  }
}
