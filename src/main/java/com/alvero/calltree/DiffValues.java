/*
 * Holds invocation counts of a baseline and a current snapshot, both read by method index, plus an
 * IndexMap filled by putIndex that maps a baseline index to its current index. getOldValue reads
 * the baseline directly, getNewValue first translates the index, and getDiff subtracts them.
 * Example: old index 7 mapped to 12, baseline 25 and current 40 give a diff of 15.
 */
package com.alvero.calltree;

import com.alvero.collections.primitive.IndexMap;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.NonZeroLongBuffer;

import org.jetbrains.annotations.NotNull;

public class DiffValues {

  public DiffValues(@NotNull NonZeroLongBuffer baseline, @NotNull NonZeroLongBuffer current) {
    this.indexMap = (new IndexMap());
    this.baseline = baseline;
    this.current = current;
  }

  @NotNull
  public NonZeroLongBuffer getNewMap() {
    NonZeroLongBuffer result = current;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public void putIndex(int oldIndex, int newIndex) {
    indexMap.put(oldIndex, newIndex);
  }

  public long getNewValue(@NotNull MethodInfo method) {
    int index = indexMap.get(method.getIndex());
    // Index 0 means no mapping was put, so the new value is 0 and the diff is minus the old value.
    return index == 0 ? 0 : current.get(index);
  }

  public long getOldValue(@NotNull MethodInfo method) {
    return baseline.get(method.getIndex());
  }

  public long getDiff(@NotNull MethodInfo method) {
    return getNewValue(method) - getOldValue(method);
  }

  @NotNull
  private final NonZeroLongBuffer baseline;

  @NotNull
  private final NonZeroLongBuffer current;

  @NotNull
  private final IndexMap indexMap;
}
