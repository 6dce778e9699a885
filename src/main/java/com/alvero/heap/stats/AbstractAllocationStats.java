/*
 * Base metric over a per-frame array of totals plus optional per-thread maps from key to value.
 * getCount reads the array directly and computeFor reads the map stored under the thread's id.
 * Subclasses supply the name and description.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntLongMap;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAllocationStats extends AsIsMetric {
  protected final HeapSnapshot memPart;
  private final long[] values;
  /**
   * Null when no per-thread data was built; computeFor then throws UnsupportedOperationException.
   */
  private final IntKeyedMap<IntLongMap> classValues;

  public AbstractAllocationStats(
      @NotNull HeapSnapshot memPart,
      @NotNull long[] values,
      IntKeyedMap<IntLongMap> classValues) {
    super();
    if (memPart == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (values == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    this.memPart = memPart;
    this.values = values;
    this.classValues = classValues;
  }

  @Override
  public final long getCount(int key) {
    // There is no bounds check, so a key outside the array length throws
    // ArrayIndexOutOfBoundsException.
    return values[key];
  }

  @Override
  public final long computeFor(ProfiledThread snapshot, int key) {
    if (classValues == null) {
      throw new UnsupportedOperationException();
    }
    IntLongMap class2value = classValues.get(snapshot.id);
    // A thread with no map reports 0 rather than failing.
    return class2value != null ? class2value.get(key) : 0;
  }
}
