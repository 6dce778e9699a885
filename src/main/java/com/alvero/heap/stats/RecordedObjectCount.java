/*
 * Metric whose values come from a public list filled by callers, while the collected flag only
 * switches the name and description.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.LongList;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.ui.ColumnCalculator;

import org.jetbrains.annotations.NotNull;

public final class RecordedObjectCount extends Metric {
  /**
   * Callers fill this list, and its index matches the key passed to getCount.
   */
  public final LongList counts;
  private final boolean collected;

  public RecordedObjectCount(boolean collected) {
    this.collected = collected;
    counts = new LongList();
  }

  @Override
  public long getCount(int key) {
    // Keys past the end of the list read as 0 instead of throwing, but negative keys are not
    // guarded.
    return key < counts.size() ? counts.get(key) : 0;
  }

  @Override
  public long computeFor(ProfiledThread snapshot, int key) {
    // No per-thread breakdown is kept, so thread queries always throw.
    throw new UnsupportedOperationException();
  }

  @Override
  @NotNull
  public String getName() {
    if (collected) {
      return "GCed Objects";
    } else {
      return "Recorded Objects";
    }
  }

  @Override
  @NotNull
  public final String getDescription() {
    if (collected) {
      return "Number of collected objects for which allocations were recorded";
    } else {
      return "Number of objects - live or collected - for which allocations were recorded";
    }
  }

  @Override
  public final boolean isStatic() {
    return true;
  }

  @Override
  @NotNull
  public ColumnCalculator.FormatMode getValueMode() {
    // Always returns VALUE_AS_IS, so the null check cannot trigger.
    ColumnCalculator.FormatMode mode = ColumnCalculator.FormatMode.VALUE_AS_IS;
    if (mode == null) throw new IllegalStateException("Method must not return null");
    return mode;
  }
}
