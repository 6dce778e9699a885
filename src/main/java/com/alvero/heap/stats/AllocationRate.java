/*
 * Metric that reports objects allocated per second during an allocation recording session. It
 * takes per-thread counts from a RecordedObjectCount and uses the session length as its ratio.
 * setSession has to run before the ratio is read, because the ratio is 0 until then. collectedOnly
 * changes only the name and the description text.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;

public final class AllocationRate extends AsIsMetric {

  @NotNull
  private final RecordedObjectCount counter;
  private final boolean collectedOnly;
  /**
   * Session duration in seconds, which setSession clamps to at least 1, so a session shorter than
   * a second still gives a nonzero ratio.
   */
  private long ratio;

  public AllocationRate(final @NotNull RecordedObjectCount counter, final boolean collectedOnly) {
    this.counter = counter;
    this.collectedOnly = collectedOnly;
  }

  public void setSession(final @NotNull SnapshotDatabase session) {
    ratio = Math.max(1, session.getAllocationDurationSec());
  }

  @Override
  public long getRatio() {
    return ratio;
  }

  @Override
  public long getCount(final int tuid) {
    // Delegates to the shared counter, using the same tuid as the key.
    return counter.getCount(tuid);
  }

  @Override
  public long computeFor(final ProfiledThread thread, final int tuid) {
    throw new UnsupportedOperationException();
  }

  @Override
  public @NotNull String getName() {
    if (collectedOnly) {
      return "Avg. GCed Objects / sec";
    }
    else {
      return "Avg. Objects / sec";
    }
  }

  @Override
  public final @NotNull String getDescription() {
    if (collectedOnly) {
      return "Average number of objects created per second during this allocation recording session which were collected" + '\n' +
             "(i.e. the number of objects divided by the session duration)";
    }
    else {
      return "Average number of objects created per second during this allocation recording session" + '\n' +
             "(i.e. the number of objects divided by the session duration)";
    }
  }

  @Override
  public final boolean isStatic() {
    return false;
  }
}
