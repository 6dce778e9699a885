/*
 * Shallow-size metric over a per-frame array of byte totals and optional per-thread maps, matching
 * ObjectCountStats but extending AsIsMetric directly. AllocationStatsBuilder creates it next to
 * the count metric from the same source, and createOwnStats gives the own-only view.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntLongMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ShallowSizeStats extends AsIsMetric {
  @NotNull
  private final HeapSnapshot memPart;
  @NotNull
  private final long[] sizes;
  @Nullable
  private final IntKeyedMap<IntLongMap> classSizes;

  public ShallowSizeStats(
      @NotNull HeapSnapshot memPart,
      @NotNull long[] sizes,
      @Nullable IntKeyedMap<IntLongMap> classSizes) {
    super();
    if (memPart == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (sizes == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    this.memPart = memPart;
    this.sizes = sizes;
    this.classSizes = classSizes;
  }

  @Override
  @NotNull
  public String getName() {
    return "Size";
  }

  @Override
  public long getCount(int key) {
    // Reads the array directly, so the key must be a frame index below the array length.
    return sizes[key];
  }

  @Override
  public long computeFor(ProfiledThread thread, int key) {
    if (classSizes == null) {
      throw new UnsupportedOperationException();
    }
    IntLongMap threadSizes = classSizes.get(thread.id);
    // A thread with no entries reports 0.
    return threadSizes == null ? 0 : threadSizes.get(key);
  }

  @Override
  @NotNull
  public final String getDescription() {
    return "Shallow size of existing objects that were created in the selected method call and its subcalls (in bytes)";
  }

  @Override
  public final boolean isStatic() {
    return true;
  }

  /**
   * Each call makes a new node named "Size (Own)" over this metric.
   */
  public final OwnWeightNode createOwnStats() {
    return new OwnWeightNode(memPart.getDatabase(), this, getName() + " (Own)", "Shallow size of existing objects that were created directly in the selected method (bytes). Objects created in subcalls are not included.");
  }
}
