/*
 * Exposes invocation counts from CallTimes as an as-is column: per-frame totals through getCount
 * and per-thread row counts through computeFor, both read from what recompute last filled, with a
 * ratio of 1.
 */
package com.alvero.i.callstats;

import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.Metric.Kind;
import com.alvero.snapshot2.ProfiledThread;

import org.jetbrains.annotations.NotNull;

public class CountMetric extends AsIsMetric {
  public static final String NAME = "Count";
  public static final String DESCRIPTION = "Method invocation count";
  public static final boolean TIME_BASED = false;
  public static final int UNIT_SCALE = 1;

  private final CallTimes callTimes;

  public CountMetric(@NotNull CallTimes callTimes) {
    this.callTimes = callTimes;
  }

  @Override
  public long getCount(int frameIndex) {
    return callTimes.getFrameCount(frameIndex);
  }

  /**
   * Returns 0 when the thread has no row for the frame.
   */
  @Override
  public long computeFor(@NotNull ProfiledThread info, int frameIndex) {
    return callTimes.getTfiCount(info, frameIndex);
  }

  @NotNull
  @Override
  public String getName() {
    return NAME;
  }

  @NotNull
  @Override
  public final String getDescription() {
    return DESCRIPTION;
  }

  /**
   * Reports itself as not static, unlike TimeMetric.
   */
  @Override
  public final boolean isStatic() {
    return false;
  }

  @Override
  public long getRatio() {
    return UNIT_SCALE;
  }

  @Override
  public Kind getKind() {
    return Kind.CPU_INVOCATION_COUNT;
  }
}
