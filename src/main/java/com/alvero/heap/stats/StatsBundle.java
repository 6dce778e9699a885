/*
 * Builds the GCed and existing allocation stats for one selection of snapshot, class and age
 * range, then serves them in fixed sets. With no filter, it wraps the snapshot's precomputed
 * arrays and, when threads are tracked, each thread's maps. With a filter, it sizes arrays to the
 * frame count, and AllocationStatsUtil.fillTotals fills them along with the empty per-thread maps.
 * The average-size and per-second stats are built last on top of the GCed stats.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.OwnWeightNode;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.obfuscator.ClassRef;
import com.alvero.util.ArrayUtils;
import com.alvero.collections.primitive.IntLongMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Holds the allocation stats for the selection. */
public final class StatsBundle {
  /**
   * Every field except gcedObjectsPerSec is always set by the constructor.
   */
  private final GcedObjectsStat gcedObjects;
  @Nullable
  private final GcedObjectsPerSecStat gcedObjectsPerSec;      // null if there is no allocation data
  private final GcedSizeStat gcedSize;
  private final AvgGcedSizeStat avgGcedSize;
  private final ExistingObjectsStat existingObjects;
  private final ExistingSizeStat existingSize;

  /**
   * If both the class and the age range are null, the snapshot's precomputed totals are used.
   * Otherwise the totals are computed for the given filters.
   */
  public StatsBundle(@NotNull final HeapSnapshot snapshot, @Nullable final ClassRef clazz,
      @Nullable final AgeRange ageRange, final boolean trackThreads) {
    // The frame count sizes the filtered arrays, one slot for each frame.
    final int count = snapshot.getDatabase().getFrameCount();
    if (clazz == null && ageRange == null) {
      IntKeyedMap<IntLongMap> gcedObjectsPerThread;
      IntKeyedMap<IntLongMap> gcedSizePerThread;
      IntKeyedMap<IntLongMap> existingObjectsPerThread;
      IntKeyedMap<IntLongMap> existingSizePerThread;
      // When threads are not tracked, every stat gets a null thread map.
      if (trackThreads) {
        gcedObjectsPerThread = new IntKeyedMap<IntLongMap>();
        gcedSizePerThread = new IntKeyedMap<IntLongMap>();
        existingObjectsPerThread = new IntKeyedMap<IntLongMap>();
        existingSizePerThread = new IntKeyedMap<IntLongMap>();

        // Each stat's per-thread map is keyed by thread id and fed from a different IntLongMap
        // field. Keep this pairing in step with the constructors below.
        for (ProfiledThread thread : snapshot.getDatabase().getThreads()) {
          gcedObjectsPerThread.put(thread.id, thread.ioTimes);
          gcedSizePerThread.put(thread.id, thread.ownTimes);
          existingObjectsPerThread.put(thread.id, thread.cpuTimes);
          existingSizePerThread.put(thread.id, thread.waitTimes);
        }
      } else {
        gcedObjectsPerThread = null;
        gcedSizePerThread = null;
        existingObjectsPerThread = null;
        existingSizePerThread = null;
      }

      // In this branch the stats wrap arrays owned by the snapshot; no copies are made here.
      gcedObjects = new GcedObjectsStat(snapshot, snapshot.getRetainedArrayB(), gcedObjectsPerThread);
      gcedSize = new GcedSizeStat(snapshot, snapshot.getRetainedArrayC(), gcedSizePerThread);
      existingObjects = new ExistingObjectsStat(snapshot, snapshot.getAllocCounts(), existingObjectsPerThread);
      existingSize = new ExistingSizeStat(snapshot, snapshot.getAllocSizes(), existingSizePerThread);
    } else {
      IntKeyedMap<IntLongMap> gcedObjectsPerThread;
      IntKeyedMap<IntLongMap> gcedSizePerThread;
      IntKeyedMap<IntLongMap> existingObjectsPerThread;
      IntKeyedMap<IntLongMap> existingSizePerThread;
      // These maps start empty; fillTotals fills them in the call below.
      if (trackThreads) {
        gcedObjectsPerThread = new IntKeyedMap<IntLongMap>();
        gcedSizePerThread = new IntKeyedMap<IntLongMap>();
        existingObjectsPerThread = new IntKeyedMap<IntLongMap>();
        existingSizePerThread = new IntKeyedMap<IntLongMap>();
      } else {
        gcedObjectsPerThread = null;
        gcedSizePerThread = null;
        existingObjectsPerThread = null;
        existingSizePerThread = null;
      }

      final long[] gcedObjectsArray = new long[count];
      final long[] gcedSizeArray = new long[count];
      final long[] existingObjectsArray = new long[count];
      final long[] existingSizeArray = new long[count];
      // All four arrays and all four maps are filled in a single pass. The argument order has to
      // follow fillTotals' parameter order: GCed objects, GCed size, existing objects, existing
      // size.
      AllocationStatsUtil.fillTotals(snapshot.getDatabase(), clazz, ageRange, gcedObjectsArray, gcedSizeArray,
          existingObjectsArray, existingSizeArray, gcedObjectsPerThread, gcedSizePerThread,
          existingObjectsPerThread, existingSizePerThread);

      gcedObjects = new GcedObjectsStat(snapshot, gcedObjectsArray, gcedObjectsPerThread);
      gcedSize = new GcedSizeStat(snapshot, gcedSizeArray, gcedSizePerThread);
      existingObjects = new ExistingObjectsStat(snapshot, existingObjectsArray, existingObjectsPerThread);
      existingSize = new ExistingSizeStat(snapshot, existingSizeArray, existingSizePerThread);
    }

    // This has to come after both branches, because the average needs the gcedSize and gcedObjects
    // that each branch sets.
    avgGcedSize = new AvgGcedSizeStat(gcedSize, gcedObjects);
    // Without allocation data the per-second stat stays null, and the getters below drop it.
    gcedObjectsPerSec = snapshot.getDatabase().hasAllocationData() ? new GcedObjectsPerSecStat(gcedObjects) : null;
  }

  /**
   * withoutNulls drops only gcedObjectsPerSec, because it is the only field that can be null.
   */
  public Metric[] getAllStats() {
    return ArrayUtils.withoutNulls(new Metric[]{gcedObjects, gcedObjectsPerSec,
        gcedSize, avgGcedSize, existingObjects, existingSize});
  }

  /** Without "existing" stats, less things to show. */
  public Metric[] getCoreStats() {
    return ArrayUtils.withoutNulls(new Metric[]{gcedObjects, gcedObjectsPerSec,
        gcedSize, avgGcedSize});
  }

  /** Without "existing" stats, less things to show. */
  public Metric[] getReversedCoreStats() {
    // This uses the same stats as getCoreStats, in a different order.
    return ArrayUtils.withoutNulls(new Metric[]{gcedSize, avgGcedSize, gcedObjectsPerSec, gcedObjects});
  }

  /** Includes the own-value variants of the GCed object and size stats. */
  public Metric[] getOwnStats() {
    final OwnWeightNode gcedObjectsOwn = gcedObjects.getOwnStat();
    final OwnWeightNode gcedSizeOwn = gcedSize.getOwnStat();
    return new Metric[]{
        gcedObjects, gcedSize, avgGcedSize,
        gcedObjectsOwn, gcedSizeOwn,
        existingObjects, existingSize
    };
  }
}
