/*
 * Measures the size in bytes of object sets in an open heap snapshot. The constructor passes an
 * empty set's words to native code, along with the snapshot handle and dominator roots, and then
 * invalidates that set. copySet and subset fill a fresh marker through native code, from a set or
 * from an id range. sizeOf then adds up the shallow sizes of the marker's members. sizeOfRange and
 * sizeWithProgress look up retained size directly for a single id. Markers from copySet and subset
 * must be closed, and the try-with-resources blocks here do that.
 */
package com.alvero.heap.stats;

import com.alvero.Natives;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.util.Assertions;
import com.alvero.util.ChunkStats;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SizeCalculator {
  private final HeapSnapshot heap;

  /**
   * Creates calculator from given set, using given context of currently open heap.
   * The set is invalidated afterwards.
   */
  SizeCalculator(@NotNull HeapSnapshot cxt, @NotNull ObjectNode set) {
    set.assertEmpty();

    heap = cxt;

    Natives.f(heap.getNativeHandle(),
            heap.getDominatorRoots(),
            set.words);

    set.invalidate();
  }

  public long sizeOf(@NotNull ObjectNode set) {
    if (set.isEmpty()) {
      return 0;
    } else if (set.getCount() == 1) {
      // A single member needs no iteration, only one shallow-size lookup.
      return heap.getShallowSizeRaw(set.first());
    } else {
      return sumSizes(set);
    }
  }

  private long sumSizes(@NotNull ObjectNode set) {
    final HeapSnapshot heap = this.heap;

    long result = 0;

    for (BitMarkerIterator it = set.iterator(); it.advance(); ) {
      final int myValue = it.getMyValue();
      // The iterator may yield ids whose bit is clear, and those are skipped.
      if (set.isSet(myValue)) {
        result += heap.getShallowSizeRaw(myValue);
      }
    }

    return result;
  }

  /** The copy-set must be disposed. */
  public ObjectNode copySet(ObjectNode set) {
    final ObjectNode result = heap.acquireMarker();
    Natives.f0m(heap.getNativeHandle(), set.words, heap.getDominatorRoots(), result.words);
    // Trims the marker after the native call has filled its words, before the marker is counted or
    // iterated.
    result.invalidateAndTrim();
    return result;
  }

  /**
   * The copy-set must be disposed.
   * to is exclusive
   */
  private ObjectNode subset(@NotNull int[] ids, int from, int to) {
    if (from < 0) Assertions.assertionFailed();
    if (to > ids.length) Assertions.assertionFailed();
    if (from > to) Assertions.assertionFailed();
    final ObjectNode result = heap.acquireMarker();
    Natives.f0o(heap.getNativeHandle(), ids, from, to, heap.getDominatorRoots(), result.words);
    result.invalidateAndTrim();
    return result;
  }

  public long sizeOfIds(int[] ids) {
    return sizeOfRange(ids, 0, ids.length);
  }

  /** to is exclusive */
  public long sizeOfRange(@NotNull int[] ids, int from, int to) {
    if (from < 0) Assertions.assertionFailed();
    if (to > ids.length) Assertions.assertionFailed();
    if (from > to) Assertions.assertionFailed();
    // An empty range is 0, and one id uses its stored retained size: for ids {7, 9}, from 1, to 2
    // returns the retained size of 9.
    if (from == to) return 0;
    else if (from == to - 1) return heap.getRetainedSizeRaw(ids[from]);
    else {
      try (ObjectNode ds = subset(ids, from, to)) {
        return sizeOf(ds);
      }
    }
  }

  public long sizeWithProgress(@NotNull ObjectNode set,
                               @Nullable ChunkStats stats) {
    if (set.isEmpty()) return 0;
    // The shortcut is skipped when stats is given, so the copy's count is still recorded.
    if (HeapSnapshot.DOMINATORS_ENABLED && stats == null && set.getCount() == 1) {
      return heap.getRetainedSizeRaw(set.first());
    }

    try (ObjectNode copy = copySet(set)) {
      long result = sizeOf(copy);
      if (stats != null) stats.addCount(copy.getCount());
      return result;
    }
  }

  public long sizeOfSet(ObjectNode set) {
    return sizeWithProgress(set, null);
  }
}
