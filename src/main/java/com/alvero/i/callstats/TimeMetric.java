/*
 * Exposes CallTimes results as a time column with ratio 1000: per-frame totals from getFrameTime,
 * already divided by 1000 during recompute, and per-thread row times divided here. For
 * legacy-format snapshots only the names and descriptions switch to sample wording; values are
 * computed the same way.
 */
package com.alvero.i.callstats;

import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.Selection;
import com.alvero.ui.ColumnCalculator.FormatMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeMetric extends Metric {
  public static final String NAME = "Time (ms)";
  public static final String DESCRIPTION = "Time spent in the method including time spent in subcalls";
  public static final boolean TIME_BASED = true;
  public static final int UNIT_SCALE = 1000;

  @NotNull
  private final CallTimes callTimes;
  private final boolean sampleMode;

  @Nullable
  public Selection filter;

  public TimeMetric(@NotNull CallTimes callTimes) {
    this.callTimes = callTimes;
    // Fixed at construction from the snapshot's format.
    sampleMode = callTimes.getDb().isLegacyFormat();
  }

  @Override
  public long getCount(int frameIndex) {
    return callTimes.getFrameTime(frameIndex);
  }

  @Override
  public long computeFor(@NotNull ProfiledThread profiledThread, int frameIndex) {
    // Integer division truncates, e.g. a row time of 2999 yields 2.
    return callTimes.getTfiTime(profiledThread, frameIndex) / UNIT_SCALE;
  }

  @Override
  public final long getRatio() {
    return UNIT_SCALE;
  }

  @NotNull
  @Override
  public FormatMode getValueMode() {
    return FormatMode.VALUE_AS_IS;
  }

  @NotNull
  @Override
  public String getName() {
    return sampleMode ? "Samples" : NAME;
  }

  @NotNull
  @Override
  public final String getDescription() {
    return sampleMode ? "In how many samples the stack trace was hit" : DESCRIPTION;
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  /**
   * Builds the own-weight node over this metric, using sample wording for legacy-format snapshots.
   */
  public final OwnWeightNode createOwnMetric() {
    return new OwnWeightNode(callTimes.getDb(), this, sampleMode ? "Own samples" : "Own Time (ms)", sampleMode ? "In how many samples the stack trace was hit, excluding subcalls" : "Time spent in the method excluding time spent in subcalls");
  }
}
