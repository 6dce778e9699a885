/*
 * Defines an average time per invocation column as a ratio metric built from a time metric and a
 * count metric, with a multiplier of 1 and values shown as is.
 */
package com.alvero.i.callstats;

import com.alvero.snapshot2.RatioMetric;
import com.alvero.ui.ColumnCalculator.FormatMode;

import org.jetbrains.annotations.NotNull;

public final class AvgTimeMetric extends RatioMetric {
  public AvgTimeMetric(TimeMetric metric, CountMetric countMetric) {
    super(metric, countMetric);
  }

  @Override
  public int getMultiplier() {
    return 1;
  }

  @Override
  public long getRatio() {
    // Reuses TimeMetric.UNIT_SCALE, which is 1000, so this ratio matches the time metric's own
    // ratio.
    return TimeMetric.UNIT_SCALE;
  }

  @NotNull
  @Override
  public FormatMode getValueMode() {
    return FormatMode.VALUE_AS_IS;
  }

  @Override
  @NotNull
  public String getName() {
    return "Avg. Time (ms)";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Average per invocation time spent in the method including time spent in subcalls";
  }
}
