/*
 * Builds the object-count and shallow-size metrics for a set of heap objects, choosing where the
 * per-frame totals come from by the kind of set. Full and root sets reuse arrays already held by
 * the heap snapshot, with per-thread maps taken from the thread records. Any other set is counted
 * by walking its objects up the allocation frame tree. Both resulting metrics share the same
 * memPart, and the accessors return them in different orders or add their own-only variants.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntLongMap;

import org.jetbrains.annotations.NotNull;

public final class AllocationStatsBuilder {
  private final ObjectCountStats objectCountStats;
  private final ShallowSizeStats sizeStats;

  public AllocationStatsBuilder(@NotNull ObjectNode objects, boolean perClassData) {
    if (objects == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    HeapSnapshot memPart = objects.getMemPart();
    SnapshotDatabase db = memPart.getDatabase();
    int frameCount = db.getFrameCount();
    IntKeyedMap<IntLongMap> countsPerClass;
    IntKeyedMap<IntLongMap> sizesPerClass;
    // When perClassData is false both maps stay null, so computeFor on the resulting metrics
    // throws instead of reporting per-thread values.
    if (perClassData) {
      countsPerClass = new IntKeyedMap<>();
      sizesPerClass = new IntKeyedMap<>();
    } else {
      countsPerClass = null;
      sizesPerClass = null;
    }
    long[] counts;
    long[] sizes;
    // Full and root sets take the snapshot's precomputed arrays as they are, and the per-thread
    // maps are the thread objects' own maps keyed by thread id.
    if (objects.isFull()) {
      counts = memPart.getAllocCounts();
      sizes = memPart.getAllocSizes();
      if (perClassData) {
        for (ProfiledThread t : memPart.getDatabase().getThreads()) {
          sizesPerClass.put(t.id, t.waitTimes);
          countsPerClass.put(t.id, t.cpuTimes);
        }
      }
    } else if (objects.isRoot()) {
      counts = memPart.getRetainedArrayA();
      sizes = memPart.getAllocRetainedSizes();
      if (perClassData) {
        for (ProfiledThread t : memPart.getDatabase().getThreads()) {
          sizesPerClass.put(t.id, t.allocTimes);
          countsPerClass.put(t.id, t.blockTimes);
        }
      }
    } else {
      // The arrays are sized by frame count so that every frame index reached in the tree walk
      // fits.
      counts = new long[frameCount];
      sizes = new long[frameCount];
      fillCounts(objects, counts, sizes, countsPerClass, sizesPerClass);
    }
    objectCountStats = new ObjectCountStats(memPart, counts, countsPerClass);
    sizeStats = new ShallowSizeStats(memPart, sizes, sizesPerClass);
  }
  
  /**
   * Attributes each object that has an allocator frame to that frame and to every ancestor, so a
   * frame's total includes its subcalls. Example: a 16-byte object allocated at frame 7 with
   * parent chain 7, 3, 0, -1 adds 1 to counts and 16 to sizes at entries 7, 3 and 0.
   */
  private static void fillCounts(@NotNull ObjectNode objects, long[] counts, long[] sizes, IntKeyedMap<IntLongMap> countsPerClass, IntKeyedMap<IntLongMap> sizesPerClass) {
    if (objects == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    HeapSnapshot memPart = objects.getMemPart();
    SnapshotDatabase db = memPart.getDatabase();
    int frameCount = db.getFrameCount();
    for (BitMarkerIterator opi = objects.iterator(); opi.advance();) {
      int corTi = opi.getMyValue();

      // Objects without an allocator frame are not counted anywhere.
      if (!memPart.hasAllocatorFrame(corTi)) {
        continue;
      }

      // A thread's maps are created on the first object seen from that thread, with frameCount as
      // the size hint.
      int threadId = db.getThreadOrDefault(memPart.getAllocatorTrn(corTi)).id;
      IntLongMap class2count = null;
      if (countsPerClass != null) {
        class2count = countsPerClass.get(threadId);
        if (class2count == null) {
          class2count = new IntLongMap(frameCount);
          countsPerClass.put(threadId, class2count);
        }
      }
      IntLongMap class2value = null;
      if (sizesPerClass != null) {
        class2value = sizesPerClass.get(threadId);
        if (class2value == null) {
          class2value = new IntLongMap(frameCount);
          sizesPerClass.put(threadId, class2value);
        }
      }

      // count the object
      long size = memPart.getShallowSizeRaw(corTi);
      // A parent of -1 marks the root and ends the walk.
      for (int fi = memPart.getAllocatorFrame(corTi); fi != -1; fi = db.getFrameParent(fi)) {
        counts[fi]++;

        sizes[fi] += size;
        if (class2count != null) {
          class2count.add(fi, 1);
        }
        if (class2value != null) {
          class2value.add(fi, size);
        }
      }
    }
  }

  // access stats

  public Metric[] getCountAndSize() {
    return new Metric[] {
        objectCountStats,
        sizeStats};
  }

  /**
   * Returns the same two metrics as getCountAndSize, with size first.
   */
  public Metric[] getSizeAndCount() {
    return new Metric[] {
        sizeStats,
        objectCountStats};
  }

  /**
   * Adds the own-only views, and each call creates new OwnWeightNode instances for them.
   */
  public Metric[] getAllStats() {
    return new Metric[] {
        objectCountStats,
        sizeStats,
        objectCountStats.createOwnStats(),
        sizeStats.createOwnStats()};
  }
}
