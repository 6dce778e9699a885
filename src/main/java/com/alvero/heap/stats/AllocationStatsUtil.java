/*
 * Aggregates allocation data from two sources: recorded entries in snapshot.allocInfos and a scan
 * of live objects in the heap snapshot. Each recorded entry's Span holds the count in start, the
 * size in end and the summed age in step. Recorded entries feed the garbage outputs, while live
 * objects feed the live or pure outputs. Both passes apply the same optional filters on thread,
 * reference frame set, class and age range, and null filters match everything. Constructor frames
 * stand for classes: getFrameClass maps them to their class, and fillClassCounts and fillTotals
 * move them up to the calling frame.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.Span;
import com.alvero.obfuscator.ClassRef;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.PackedLong;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.util.RecordEntry;
import com.alvero.util.Assertions;
import com.alvero.util.Logger2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AllocationStatsUtil {
  /**
   * Fills four per-class maps, and leaves them untouched when the snapshot is not recording
   * allocations.
   */
  public static void fillClassStats(
      @NotNull SnapshotDatabase snapshot,
      @Nullable ProfiledThread thread,
      @Nullable ObjectKey reference,
      @Nullable AgeRange ageRange,
      PackedLong<ClassRef> garbage2count,
      PackedLong<ClassRef> garbage2size,
      IdentityMap<ClassRef> liveClass2count,
      PackedLong<ClassRef> liveClass2size) {

    if (snapshot == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    if (!snapshot.isAllocationRecording()) {
      return;
    }

    // garbage info - read from tree
    IndexMap t2tid = thread != null ? snapshot.getThreadIdMap() : null;
    for (RecordEntry e : snapshot.allocInfos) {
      int inode = e.getNodeIndex();
      Span span = (Span) e.getSpan();
      // The row type is a frame index, and a value of 0 is logged and skipped.
      int frame = snapshot.getRowType(inode);
      if (frame == 0) {
        Logger2.Log.info("fillClass2Garbage: frame=0 tfi=" + inode);
        continue;
      }

      if (reference != null && !reference.isSetSafe(frame)) {
        // filter by reference
        continue;
      }

      if (thread != null && thread.id != t2tid.get(snapshot.getRowFlags(inode))) {
        // filter by thread
        continue;
      }

      if (ageRange != null) {
        // The average age is the summed age divided by the count, with max(...,1) preventing
        // division by zero. Example: step 5000 and start 10 give 500 ms, while start 0 gives step
        // divided by 1.
        long avgAgeMs = span.step / Math.max(span.start, 1);
        AgeRange have = AgeRange.forAge(avgAgeMs);
        if (have != ageRange) {
          continue;
        }
      }

      long instCount = span.start;
      long instSize = span.end;

      // Only entries whose frame is a constructor resolve to a class; all others are logged and
      // dropped.
      ClassRef type = getFrameClass(snapshot, frame);
      if (type == null) {
        Logger2.Log.info("fillClass2Garbage: no class tfi=" + inode + " frame=" + frame + " count=" + instCount + " size=" + instSize);
        continue;
      }

      garbage2count.add(type, instCount);
      garbage2size.add(type, instSize);
    }

    // live info from heap scan
    HeapSnapshot memPart = snapshot.getMemoryPartOrFail();
    // Object indices run from 1 to capacity minus 1, so index 0 is never examined.
    int max = memPart.getObjectsSet().getCapacity();
    for (int corTi = 1; corTi < max; corTi++) {
      boolean live = memPart.hasAllocatorFrame(corTi);
      if (!live) {
        continue;
      }

      // apply filters
      if (reference != null && !reference.isSetSafe(memPart.getAllocatorFrame(corTi))) {
        continue;
      }
      if (thread != null && thread.id != snapshot.getThreadOrDefault(memPart.getAllocatorTrn(corTi)).id) {
        continue;
      }
      // Live objects are filtered by the bucket stored in the snapshot, not by an average.
      if (ageRange != null && memPart.getAgeBucket(corTi) != ageRange) {
        continue;
      }

      // accumulate
      long size = memPart.getShallowSizeRaw(corTi);
      // Live totals are keyed by the class file of the object's class.
      ClassInfo type = memPart.getClassInfoOf(corTi);
      ClassRef classRef = type.getClassKey().getClassFile();

      liveClass2count.add(classRef, 1);
      liveClass2size.add(classRef, size);
    }
  }

  /**
   * Sums age, count and, optionally, size per frame from the recorded entries, with constructor
   * frames replaced by their parent so the values land on the allocating method. The class filter
   * is applied before that move, and the reference and thread filters after it.
   */
  private static void fillClassCounts(
      @NotNull SnapshotDatabase snapshot,
      @Nullable ProfiledThread thread,
      @Nullable ObjectKey reference,
      @Nullable ClassRef classRef,
      @NotNull IntLongMap class2age,
      @NotNull IntLongMap garbage2count,
      @Nullable IntLongMap garbage2size
  ) {

    if (snapshot == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (class2age == null) throw new IllegalArgumentException("Parameter 5 must not be null");
    if (garbage2count == null) throw new IllegalArgumentException("Parameter 6 must not be null");

    IndexMap t2tid = thread != null ? snapshot.getThreadIdMap() : null;

    for (RecordEntry e : snapshot.allocInfos) {
      int inode = e.getNodeIndex();
      Span span = (Span) e.getSpan();
      int frame = snapshot.getRowType(inode);
      if (frame == 0) {
        Logger2.Log.info("fillClass2Garbage: frame=0 tfi=" + inode);
        continue;
      }

      // filter by class
      ClassRef type = getFrameClass(snapshot, frame);
      // With a class filter, entries that have no class are excluded too, since by the equals
      // contract equals(null) is false.
      if (classRef != null && !classRef.equals(type)) {
        continue;
      }

      // pull class up
      if (type != null) {
        // A constructor frame must have a parent, and a negative parent calls Assertions.fail.
        frame = snapshot.getFrameParent(frame);
        if (frame < 0) {
          Assertions.fail();
        }
      }

      if (reference != null && !reference.isSetSafe(frame)) {
        // filter by reference
        continue;
      }

      if (thread != null && thread.id != t2tid.get(snapshot.getRowFlags(inode))) {
        // filter by thread
        continue;
      }

      // The keys are the adjusted frame indices.
      class2age.add(frame, span.step);
      garbage2count.add(frame, span.start);
      if (garbage2size != null) {
        garbage2size.add(frame, span.end);
      }
    }
  }

  /**
   * Builds an age histogram for an optional class. Recorded entries are first summed per frame,
   * and each frame's average age then selects one range that receives that frame's whole count and
   * size. Each live object goes to the range of its own age.
   */
  public static void fillClassStats(
      @NotNull SnapshotDatabase snapshot,
      @Nullable ClassRef classRef,
      @Nullable ProfiledThread thread,
      @Nullable ObjectKey reference,
      PackedLong<AgeRange> garbage2count,
      PackedLong<AgeRange> garbage2size,
      IdentityMap<AgeRange> liveAge2count,
      PackedLong<AgeRange> liveAge2size) {

    if (snapshot == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    IntLongMap class2age = new IntLongMap();
    IntLongMap class2count = new IntLongMap();
    IntLongMap class2size = new IntLongMap();
    fillClassCounts(snapshot, thread, reference, classRef, class2age, class2count, class2size);

    // calc histogram
    class2age.forEach((corTi, age) -> {
      final long count = class2count.get(corTi);
      if (count != 0) {
        long avgAgeMs = age / count;
        AgeRange ageRange = AgeRange.forAge(avgAgeMs);
        garbage2count.add(ageRange, count);
        garbage2size.add(ageRange, class2size.get(corTi));
      }
      return true;
    });

    // live info from heap scan
    HeapSnapshot memPart = snapshot.getMemoryPartOrFail();
    int max = memPart.getObjectsSet().getCapacity();
    for (int corTi = 1; corTi < max; corTi++) {
      boolean live = memPart.hasAllocatorFrame(corTi);
      if (!live) {
        continue;
      }
      int frame = memPart.getAllocatorFrame(corTi);
      if (reference != null && !reference.isSetSafe(frame)) {
        continue;
      }
      if (thread != null && thread.id != snapshot.getThreadOrDefault(memPart.getAllocatorTrn(corTi)).id) {
        continue;
      }

      // filter by class
      if (classRef != null) {
        // A live object with no class info calls Assertions.fail.
        ClassInfo type = memPart.getClassInfoOf(corTi);
        if (type == null) {
          Assertions.fail();
        }
        ClassRef ref = type.getClassKey().getClassFile();
        if (!classRef.equals(ref)) {
          continue;
        }
      }

      // accumulate
      long size = memPart.getShallowSizeRaw(corTi);
      // Uses the object's own age in milliseconds rather than the stored age bucket used by the
      // first overload.
      AgeRange ageRange = AgeRange.forAge(memPart.getAgeMs(corTi));

      liveAge2count.add(ageRange, 1);
      liveAge2size.add(ageRange, size);
    }
  }

  /**
   * Fills per-frame totals: classCounts and classSizes from recorded entries, and pureClassCounts
   * and pureClassSizes from live objects, each rolled up through every ancestor frame. For
   * recorded entries the age filter compares the per-frame average from fillClassCounts, and for
   * live objects it compares each object's stored bucket.
   */
  public static void fillTotals(
      @NotNull SnapshotDatabase snapshot,
      @Nullable ClassRef classRef,
      @Nullable AgeRange ageRange,
      long[] classCounts,
      long[] classSizes,
      long[] pureClassCounts,
      long[] pureClassSizes,
      IntKeyedMap<IntLongMap> classCounts2PerThread,
      IntKeyedMap<IntLongMap> classSizes2PerThread,
      IntKeyedMap<IntLongMap> pureClassCounts2PerThread,
      IntKeyedMap<IntLongMap> pureClassSizes2PerThread) {

    if (snapshot == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // Whether per-thread output is produced depends only on the first per-thread map; getOrCreate
    // returns null for any map that is null.
    boolean perThread = classCounts2PerThread != null;

    IntLongMap class2age;
    IntLongMap class2count;
    if (ageRange != null) {
      // Age filtering cannot be combined with per-thread output, and asking for both calls
      // Assertions.fail.
      if (perThread) {
        Assertions.fail();
      }
      class2age = new IntLongMap();
      class2count = new IntLongMap();
      fillClassCounts(snapshot, null, null, classRef, class2age, class2count, null);
    } else {
      class2age = null;
      class2count = null;
    }

    int frameCount = snapshot.getFrameCount();

    // calc normal
    IndexMap cornerThread = perThread ? snapshot.getThreadIdMap() : null;
    for (RecordEntry e : snapshot.allocInfos) {
      int inode = e.getNodeIndex();
      Span span = (Span) e.getSpan();
      int frame = snapshot.getRowType(inode);
      if (frame == 0) {
        continue;
      }

      // filter by class
      ClassRef type = getFrameClass(snapshot, frame);
      if (classRef != null && !classRef.equals(type)) {
        continue;
      }

      // pull class up
      if (type != null) {
        frame = snapshot.getFrameParent(frame);
        if (frame < 0) {
          Assertions.fail();
        }
      }

      // class2age is keyed by the same adjusted frame, so the lookup matches the frame the entry
      // is attributed to. Example: summed age 9000 over count 3 gives 3000 ms, and the entry is
      // kept only if forAge(3000) equals ageRange.
      if (ageRange != null) {
        long age = class2age.get(frame);
        long count = class2count.get(frame);
        if (count == 0 || ageRange != AgeRange.forAge(age / count)) {
          continue;
        }
      }

      long instCount = span.start;
      long instSize = span.end;

      // The thread key is -1 when not per-thread, and stats1 and stats2 are used only when
      // perThread is true.
      int threadTrn = perThread ? cornerThread.get(snapshot.getRowFlags(inode)) : -1;
      IntLongMap stats1 = getOrCreate(classCounts2PerThread, threadTrn, frameCount);
      IntLongMap stats2 = getOrCreate(classSizes2PerThread, threadTrn, frameCount);
      while (frame != -1) {

        if (perThread) {
          stats1.add(frame, instCount);
          stats2.add(frame, instSize);
        }
        classCounts[frame] += instCount;
        classSizes[frame] += instSize;
        frame = snapshot.getFrameParent(frame);
      }
    }

    // calc pure
    HeapSnapshot memPart = snapshot.getMemoryPartOrFail();
    int max = memPart.getObjectsSet().getCapacity();
    for (int corTi = 1; corTi < max; corTi++) {
      boolean live = memPart.hasAllocatorFrame(corTi);
      if (!live) {
        continue;
      }
      // Live objects are filtered by the class file of their class info.
      if (classRef != null && !classRef.equals(memPart.getClassInfoOf(corTi).getClassKey().getClassFile())) {
        continue;
      }

      if (ageRange != null) {
        AgeRange obAgeRange = memPart.getAgeBucket(corTi);
        if (ageRange != obAgeRange) {
          continue;
        }
      }

      long instSize = memPart.getShallowSizeRaw(corTi);

      // Per-thread maps are created whenever the pure maps are non-null, but values are added to
      // them only when perThread is true.
      ProfiledThread thread = snapshot.getThreadOrDefault(memPart.getAllocatorTrn(corTi));
      IntLongMap stats1 = getOrCreate(pureClassCounts2PerThread, thread.id, frameCount);
      IntLongMap stats2 = getOrCreate(pureClassSizes2PerThread, thread.id, frameCount);

      int frame = memPart.getAllocatorFrame(corTi);
      while (frame != -1) {

        pureClassCounts[frame]++;
        pureClassSizes[frame] += instSize;
        if (perThread) {
          stats1.add(frame, 1);
          stats2.add(frame, instSize);
        }
        frame = snapshot.getFrameParent(frame);
      }
    }
  }

  /**
   * Marks in mark every live object that passes all of the given filters.
   */
  public static void markMatching(
          @NotNull SnapshotDatabase snapshot,
          @Nullable ClassRef classRef,
          @Nullable ProfiledThread thread,
          @Nullable ObjectKey reference,
          @Nullable AgeRange ageRange,
          ObjectNode mark) {

    if (snapshot == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    HeapSnapshot memPart = snapshot.getMemoryPartOrFail();
    int cap = memPart.getObjectsSet().getCapacity();
    for (int corTin = 1; corTin < cap; corTin++) {
      boolean live = memPart.hasAllocatorFrame(corTin);
      if (!live) {
        continue;
      }

      if (classRef != null && !classRef.equals(memPart.getClassInfoOf(corTin).getClassKey().getClassFile())) {
        continue;
      }

      if (ageRange != null && memPart.getAgeBucket(corTin) != ageRange) {
        continue;
      }

      if (reference != null && !reference.isSetSafe(memPart.getAllocatorFrame(corTin))) {
        continue;
      }

      if (thread != null && thread.id != snapshot.getThreadOrDefault(memPart.getAllocatorTrn(corTin)).id) {
        continue;
      }

      mark.mark(corTin);
    }
  }

  /**
   * Returns null for a null map so callers can pass optional per-thread maps; otherwise it creates
   * the entry on first use with capacity frameCount.
   */
  private static IntLongMap getOrCreate(@Nullable IntKeyedMap<IntLongMap> idMap, int key, int frameCount) {
    if (idMap == null) return null;
    IntLongMap subValues = idMap.get(key);
    if (subValues == null) {
      subValues = new IntLongMap(frameCount);
      idMap.put(key, subValues);
    }
    return subValues;
  }

  /**
   * Only constructor frames map to a class; any other frame, or one with no method info, yields
   * null.
   */
  private static ClassRef getFrameClass(@NotNull SnapshotDatabase memPart, int frame) {
    if (memPart == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    MethodInfo method = memPart.getMethodOrNull(frame);
    if (method == null) return null;
    if (!method.isConstructor) return null;
    return method.getClassRef();
  }
}
