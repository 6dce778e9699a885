/*
 * Presents GCed object counts as a rate per second of allocation recording. It reuses the counts
 * of a GcedObjectsStat and supplies the session length as its ratio.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.ProfiledThread;

import org.jetbrains.annotations.NotNull;

public final class GcedObjectsPerSecStat extends AsIsMetric {
  public static final String NAME = "GCed Objects / sec";
  @NotNull
  private final GcedObjectsStat memPart;
  private final long sessionRatio;    // in seconds, >= 1

  /**
   * The length comes from the database of the wrapped stat's snapshot. A zero or negative length
   * becomes 1: 0 seconds gives a ratio of 1, and 120 seconds gives 120.
   */
  public GcedObjectsPerSecStat(@NotNull GcedObjectsStat memPart) {
    this.memPart = memPart;
    final long seconds = memPart.memPart.getDatabase().getAllocationDurationSec();
    this.sessionRatio = Math.max(1, seconds);
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @Override
  public long getRatio() {
    return sessionRatio;
  }

  /**
   * Counts are taken unchanged from the wrapped stat; only the ratio separates this stat from it.
   */
  @Override
  public final long getCount(int frame) {
    return memPart.getCount(frame);
  }

  /**
   * Per-thread values are also delegated, so both metrics use the same thread maps.
   */
  @Override
  public final long computeFor(ProfiledThread thread, int frame) {
    return memPart.computeFor(thread, frame);
  }

    public static String describe() {
        return "Average number of objects created per second during this allocation recording session\n(i.e. the number of objects divided by the session duration) which:\n"
                + GcedObjectsStat.COLLECTED_DESCRIPTION;
    }

    @Override
    @NotNull
    public String getDescription() {
        return describe();
    }

  @Override
  public boolean isStatic() {
    return true;
  }
}
