package com.alvero.ak.ad.model;

/**
 * The unit of a chart's values, which decides how they are formatted and how the chart's upper
 * bound is rounded.
 */
public enum ChartScale {
  ABSOLUTE(10),
  ABSOLUTE_PER_SEC(10),
  ABSOLUTE_SCALABLE(10),
  ABSOLUTE_SCALABLE_PER_SEC(10),
  PERCENT(100),
  BYTE(1024 * 1024),
  BYTES_PER_SEC(1024),
  MS(1000),
  MKS(1000);

  private final long defaultScale;

  ChartScale(long defaultScale) {
    this.defaultScale = defaultScale;
  }

  /**
   * The upper bound a chart in this unit shows before any value is known.
   */
  public long getDefaultScale() {
    return defaultScale;
  }
}
