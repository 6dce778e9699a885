/*
 * One row of aggregated heap statistics for a payload: object count, total size, retained size,
 * thread index and size delta. The constructor rejects a negative count or total size but places
 * no bound on the retained size or the delta. Count and sizes remain mutable after construction,
 * and toArray copies a list into an array.
 */
package com.alvero.ak.objects;

import com.alvero.util.Assertions;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ObjectInfo {
  public static final ObjectInfo[] EMPTY = new ObjectInfo[0];
  public final @NotNull Object payload;
  public int count;
  public long totalSize;
  public long retainedSize;
  public final int threadIndex;
  public final long sizeDelta;

  public ObjectInfo(
    final @NotNull Object object, final int count,
    final long totalSize, final long retainedSize,
    final int threadIndex, final long sizeDelta
  ) {
    if (count < 0) {
      Assertions.fail();
    }
    if (totalSize < 0) {
      Assertions.fail();
    }
    this.payload = object;
    this.count = count;
    this.totalSize = totalSize;
    this.retainedSize = retainedSize;
    this.threadIndex = threadIndex;
    this.sizeDelta = sizeDelta;
  }

  public static @NotNull ObjectInfo[] toArray(final @NotNull List<ObjectInfo> listResult) {
    return listResult.toArray(new ObjectInfo[0]);
  }
}
