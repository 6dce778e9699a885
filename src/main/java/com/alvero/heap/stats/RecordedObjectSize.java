/*
 * Size counterpart of the recorded-object count: values live in a public list indexed by key, and
 * the collected flag only picks the description. The name is "Size" in both cases.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.LongList;
import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.ProfiledThread;

import org.jetbrains.annotations.NotNull;

public final class RecordedObjectSize extends AsIsMetric {
  public final LongList sizes;
  private final boolean collected;

  public RecordedObjectSize(boolean collected) {
    this.collected = collected;
    sizes = new LongList();
  }

  @Override
  public long getCount(int key) {
    // Keys past the end of the list read as 0.
    return key < sizes.size() ? sizes.get(key) : 0;
  }

  @Override
  public long computeFor(ProfiledThread snapshot, int key) {
    // Per-thread values are not kept, so this always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  @NotNull
  public String getName() {
    return "Size";
  }

  @Override
  @NotNull
  public final String getDescription() {
    if (collected) {
      return "Size of collected objects for which allocations were recorded";
    } else {
      return "Size of objects - live or collected - for which allocations were recorded";
    }
  }

  @Override
  public final boolean isStatic() {
    return true;
  }
}
