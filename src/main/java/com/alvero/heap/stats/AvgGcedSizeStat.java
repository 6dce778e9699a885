package com.alvero.heap.stats;

import com.alvero.snapshot2.RatioMetric;
import com.alvero.ui.ColumnCalculator;

import org.jetbrains.annotations.NotNull;

public final class AvgGcedSizeStat extends RatioMetric {
  public static final String NAME = "Avg. GCed Size";

  /**
   * The size stat goes first and the object-count stat second; StatsBundle passes them in this
   * order, GCed size and then GCed objects.
   */
  public AvgGcedSizeStat(@NotNull GcedSizeStat memPart, @NotNull GcedObjectsStat gcedDdataSource) {
    super(memPart, gcedDdataSource);
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  public long getRatio() {
    return 1;
  }

  /**
   * The multiplier of 10 and the DIVIDE_BY_10_0 display mode are a pair: values are kept ten times
   * larger and shown divided by 10.0, which leaves one decimal place in the average.
   */
  @Override
  public int getMultiplier() {
    return 10;
  }

  @Override
  @NotNull
  public ColumnCalculator.FormatMode getValueMode() {
    return ColumnCalculator.FormatMode.DIVIDE_BY_10_0;
  }

    public static String describe() {
        return "Average shallow size of objects created in the selected method call and its subcalls, which:\n"
                + GcedObjectsStat.COLLECTED_DESCRIPTION;
    }

    @Override
    @NotNull
    public String getDescription() {
        return describe();
    }
}
