/*
 * Merges two snapshot databases into a new one that holds one combined call tree and the
 * difference of their exception counts. db1's frames, code-point ranges and method table are
 * copied with unchanged indices. Each db2 frame is then re-attached under its mapped parent
 * through findOrAddChild, and the caller-supplied index map records where each db2 frame landed.
 * Methods are matched across the two snapshots by MethodInfo object through an IdentityMap, and
 * unmatched db2 methods get new slots filled by writeNodeInfo. Traced-frame marks from both sides
 * are gathered in one BitMarker and replayed into a fresh CallTimes, and exception records are
 * keyed by class, throw frame and catch frame so that db2 counts add and db1 counts subtract.
 */
package com.alvero.calltree;

import com.alvero.exceptions.ExceptionRecord;
import com.alvero.exceptions.ExceptionStore;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.RecordEntry;
import com.alvero.snapshot2.BitMarker;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.IndexRange;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.NonZeroLongBuffer;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.ProfilingMode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.heap.stats.ClassKey;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntLongMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class CallTreeMerger {

  /**
   * Builds the merged database. db1ToIndexMap is filled with db2 frame index to merged frame index
   * and read back for parents, so the lookup for children of frame 0 reads key 0, which this
   * method never writes. In call-counting mode cpuModeDiffRef receives both sides' per-method
   * weights.
   */
  @NotNull
  public static SnapshotDatabase merge(
      @NotNull SnapshotDatabase db1,
      @NotNull SnapshotDatabase db2,
      @NotNull IndexMap db1ToIndexMap,
      @NotNull Holder<DiffValues> cpuModeDiffRef) {

    final SnapshotDatabase result = new SnapshotDatabase(db1.getSource());
    // Thread 1 is the single synthetic thread that every merged exception record is attached to
    // through getThread(1) below.
    result.addThread(1, result.internString("<All threads>", true), 0, 1, 1, 0L, 0, 0L, 0L);

    result.mergeCpuModes(db1.getCpuProfilingMode(), db2.getCpuProfilingMode());

    final ProfilingMode cpuMode = result.getCpuProfilingMode();

    final CallTimes callTimes1 = db1.getObserver();
    final CallTimes callTimes2 = db2.getObserver();
    final boolean hasCallTimes = callTimes1 != null && callTimes2 != null;
    // The marker needs room for db1 frames plus the db2 frames that may be appended as new merged
    // frames, plus one.
    final int totalNodeCount = db1.getFrameCount() + db2.getFrameCount() + 1;

    final BitMarker tracedNodes = new BitMarker(BitMarker.generateStandaloneId(), totalNodeCount);

    // frames
    int db1FrameCount = db1.getFrameCount();
    // Frames keep their indices, so db1 frame i is merged frame i and db1 marks need no remapping.
    for (int i = 0; i < db1FrameCount; i++) {
      result.frames.addRecord(i, db1.getFrameParent(i), db1.getFrameCodePoint(i), db1.getFrameFirstChild(i), db1.getFrameNextSibling(i));
    }

    // Each code-point range is copied by value into the result's own range object rather than
    // shared with db1.
    for (RecordEntry entry : db1.codePoints) {
      IndexRange range1 = (IndexRange) entry.getValue();
      IndexRange range2 = result.getOrAddRange(entry.getKey());
      range2.startIndex = range1.startIndex;
      range2.endIndex = range1.endIndex;
    }

    // Traced marks are carried over only when both snapshots have call-time data. Otherwise
    // tracedNodes stays empty and the new CallTimes below starts with no marks.
    if (hasCallTimes) {
      final int nodeCount1 = db1.tfiValues.size();
      final ObjectKey cursor1 = callTimes1.markedFrames;

      if (cursor1 == null) {
        // A null mark set while call times are present is treated as an internal error.
        Assertions.fail();
      }

      for (int i = 0; i < nodeCount1; i++) {
        int nodeIndex = db1.getRowType(i);

        if (cursor1.isSetSafe(nodeIndex)) {
          tracedNodes.mark(nodeIndex);
        }
      }
    }

    // In call-counting mode each side's per-method weights are kept in DiffValues for the caller,
    // and each db1 method index gets a count of 1 in the result.
    if (cpuMode.isCallCounting()) {
      final NonZeroLongBuffer weights1 = buildWeightMap(db1);
      final NonZeroLongBuffer weights2 = buildWeightMap(db2);

      cpuModeDiffRef.set(new DiffValues(weights1, weights2));

      weights1.forEach((key, value) -> {
        db1.getMethodAt(key);
        result.callCounts.set(key, 1L);
        return true;
      });
    }

    MethodInfo[] methodCache = db1.getMethodCacheArray();

    for (RecordEntry record : db1.methods) {
      final int methodIdx1 = record.getKey();

      // allocates method slots until the recorded index is reached
      while (result.addMethodSlot() < methodIdx1) {
      }

      // Indices past the cache, and null cache entries, leave an empty slot, which keeps later
      // slots aligned with db1's method indices.
      if (methodIdx1 >= methodCache.length) {
        continue;
      }

      final MethodInfo method = methodCache[methodIdx1];

      if (method == null) {
        continue;
      }

      writeNodeInfo(result, methodIdx1, method);
    }

    result.load();

    result.callCounts.forEach((key, value) -> {
      result.getMethodAt(key);
      return true;
    });

    // Reverse lookup from a MethodInfo object to its merged method index. A lookup result of 0 is
    // taken below to mean the method is not yet indexed.
    final IdentityMap index = new IdentityMap();

    methodCache = result.getMethodCacheArray();

    for (int i = 0; i < methodCache.length; i++) {
      final MethodInfo method = methodCache[i];

      if (method != null) {
        index.put(method, i);
      }
    }

    if (cpuMode.isCallCounting()) {
      final DiffValues diff = cpuModeDiffRef.get();

      // Maps every db2 method with a weight to a merged index, adding a slot when needed. putIndex
      // pairs the merged index with the db2 key inside DiffValues.
      diff.getNewMap().forEach((key, value) -> {
        final MethodInfo method = db2.getMethodAt(key);
        int methodIndex = index.get(method);

        if (methodIndex == 0) {
          methodIndex = result.addMethodSlot();
          writeNodeInfo(result, methodIndex, method);
          index.put(method, methodIndex);
        }

        result.callCounts.set(methodIndex, 1L);
        diff.putIndex(methodIndex, key);

        return true;
      });
    }

    // Code points are interned in this table, so db2 frames with the same method and line count
    // share one code point.
    final CodePointTable codePoints = new CodePointTable();
    result.saveCodePoints(codePoints);

    final int db2frameCount = db2.getFrameCount();

    // Frame 0, the root, is skipped. Each frame's parent must have a lower index than the frame
    // itself, so the parent's merged index is already in db1ToIndexMap when the child is
    // processed.
    for (int i = 1; i < db2frameCount; i++) {
      final MethodInfo method2 = db2.getMethodOrNull(i);
      final int count2 = db2.getCodePointLineCount(i);

      int methodIndex1 = index.get(method2);

      if (methodIndex1 == 0) {
        methodIndex1 = result.addMethodSlot();
        final MethodInfo checked2 = db2.getMethodChecked(i);
        writeNodeInfo(result, methodIndex1, checked2);
        index.put(checked2, methodIndex1);
      }

      // findOrAddChild reuses an existing child with the same code point, so matching call paths
      // collapse into one frame. For example, if db1 has root→A and db2 has root→A→B, db2's A maps
      // to db1's A and B becomes a new child under it.
      db1ToIndexMap.put(
          i,
          findOrAddChild(
              result,
              db1ToIndexMap.get(db2.getFrameParent(i)),
              result.internCodePoint(codePoints, methodIndex1, count2)));
    }

    result.load();

    // This second pass marks db2's traced frames at their merged indices, so tracedNodes now uses
    // merged numbering throughout.
    if (hasCallTimes) {
      final int nodeCount2 = db2.tfiValues.size();
      final ObjectKey cursor2 = callTimes2.markedFrames;

      if (cursor2 == null) {
        Assertions.fail();
      }

      for (int i = 0; i < nodeCount2; i++) {
        final int nodeIndex2 = db2.getRowType(i);
        final int nodeIdx1 = db1ToIndexMap.get(nodeIndex2);

        if (cursor2.isSetSafe(nodeIndex2)) {
          tracedNodes.mark(nodeIdx1);
        }
      }
    }

    // A fresh CallTimes bound to the result uses the result's own cursor as its mark set, and
    // every collected mark is copied into it.
    final CallTimes callTimes = new CallTimes(result);

    callTimes.markedFrames = result.getCursor();
    result.setObserver(callTimes);

    final BitMarkerIterator markerIter = tracedNodes.iterator();

    while (markerIter.advance()) {
      callTimes.markedFrames.mark(markerIter.getMyValue());
    }

    // Exceptions

    final Map<MergeKey, DeltaNode> exceptions = new HashMap<MergeKey, DeltaNode>();
    final ExceptionStore db1ex = db1.getInstanceInfos();
    final ExceptionStore db2ex = db2.getInstanceInfos();

    db1ex.ensureLoaded();
    db2ex.ensureLoaded();

    // db1 records subtract from myCount and add to baseCount. db1 frame indices already equal
    // merged indices, so they go into the key unchanged.
    for (final ExceptionRecord record : db1ex.getRecords()) {
      final MergeKey key = new MergeKey(record.exceptionClass, record.throwFrame.getIndex(), record.catchFrame.getIndex());
      DeltaNode node = exceptions.get(key);

      if (node == null) {
        node = new DeltaNode(result.getThread(1), record.throwFrame, record.catchFrame, record.exceptionClass);
        exceptions.put(key, node);
      }

      node.myCount -= record.myCount;
      node.baseCount += record.myCount;
    }

    // db2 throw and catch frames are mapped to merged indices before keying, so the same path
    // matches its db1 record. Example: 5 records of class X at (10, 12) in db1 and 8 at the same
    // merged path in db2 give myCount 3, baseCount 5 and otherCount 8.
    for (final ExceptionRecord record : db2ex.getRecords()) {
      final MergeKey key = new MergeKey(
          record.exceptionClass,
          db1ToIndexMap.get(record.throwFrame.getIndex()),
          db1ToIndexMap.get(record.catchFrame.getIndex()));
      DeltaNode node = exceptions.get(key);

      if (node == null) {
        node = new DeltaNode(
            result.getThread(1),
            new CallFrame(db1ToIndexMap.get(record.throwFrame.getIndex())),
            new CallFrame(db1ToIndexMap.get(record.catchFrame.getIndex())),
            record.exceptionClass);
        exceptions.put(key, node);
      }

      node.myCount += record.myCount;
      node.otherCount += record.myCount;
    }

    final ArrayList<ExceptionRecord> list = new ArrayList<ExceptionRecord>();

    // Paths whose counts cancel out are dropped. For example, 4 occurrences in each snapshot give
    // myCount 0.
    for (final ExceptionRecord node : exceptions.values()) {
      if (node.myCount != 0) {
        list.add(node);
      }
    }

    result.getInstanceInfos().setRecords(list);

    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Scans the parent's first-child and next-sibling chain, where -1 ends the list, for a frame
   * with the given code point and returns it. If none matches, a new frame slot is linked in as
   * the first child when the list is empty, or after the last sibling otherwise, with its parent
   * and code point set.
   */
  public static int findOrAddChild(final SnapshotDatabase db, int parent, int codePoint) {
    int child = db.getFrameFirstChild(parent);

    if (child == -1) {
      child = db.addFrameSlot();
      db.setFrameFirstChild(parent, child);
      db.setFrameParent(child, parent);
      db.setFrameCodePoint(child, codePoint);
      return child;
    }

    while (true) {
      db.resetFrame(child);

      if (db.getFrameCodePoint(child) == codePoint) {
        return child;
      }

      final int next = db.getFrameNextSibling(child);

      if (next == -1) {
        final int added = db.addFrameSlot();
        db.setFrameNextSibling(child, added);
        db.setFrameParent(added, parent);
        db.setFrameCodePoint(added, codePoint);
        return added;
      }

      child = next;
    }
  }

  /**
   * Writes the method's class, name, signature and extra class into slot index, interning each
   * string in db. A null extra info is stored as 0.
   */
  private static void writeNodeInfo(@NotNull SnapshotDatabase db, int index, @NotNull MethodInfo method) {
    if (db == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (method == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    final String extraInfo = method.getExtraInfo();
    db.setMethod(
        index,
        db.internString(method.getClassRef().getRawName(), true),
        db.internString(method.getName(), true),
        db.internString(method.getSignatureRef().getRawName(), true),
        db.internString(method.getExtraClass().getRawName(), true),
        extraInfo != null ? db.internString(extraInfo, true) : 0,
        0);
  }

  @NotNull
  private static NonZeroLongBuffer buildWeightMap(@NotNull SnapshotDatabase db) {
    if (db == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (!db.callCounts.isEmpty()) {
      final IntLongMap map = new IntLongMap();
      final CallTimes times = db.getObserverOrFail();
      final int frameCount = db.getFrameCount();

      for (int i = 1; i < frameCount; i++) {
        final MethodInfo method = db.getMethodChecked(i);
        final long count = times.getFrameCount(i);

        map.add(method.getIndex(), count);
      }

      final NonZeroLongBuffer weights = new NonZeroLongBuffer(map.size());

      map.forEach((key, value) -> {
        weights.set(key, value);
        return true;
      });

      return weights;
    }

    NonZeroLongBuffer result;
    result = db.callCounts;

    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Exception record whose inherited count starts at 0 and ends as db2 minus db1. baseCount and
   * otherCount keep the db1 and db2 totals.
   */
  private static final class DeltaNode extends ExceptionRecord {
    public long baseCount;
    public long otherCount;

    public DeltaNode(
        final ProfiledThread thread,
        final CallFrame t1,
        final CallFrame t2,
        final ClassKey className) {
      super(thread, t1, t2, className, 0L);
    }
  }

  /**
   * Identifies an exception path by class, throw frame and catch frame in merged numbering. equals
   * and hashCode use all three fields.
   */
  private static final class MergeKey {
    private final ClassKey type;
    private final int leftIndex;
    private final int rightIndex;

    public MergeKey(ClassKey type, int leftIndex, int rightIndex) {
      this.type = type;
      this.leftIndex = leftIndex;
      this.rightIndex = rightIndex;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof MergeKey)) {
        return false;
      }

      MergeKey other = (MergeKey) obj;

      if (rightIndex != other.rightIndex) return false;
      if (leftIndex != other.leftIndex) return false;
      if (!type.equals(other.type)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = type.hashCode();

      // Example: with type hash h, left 10 and right 12, the hash is (29*h + 10)*29 + 12.
      result = 29 * result + leftIndex;
      result = 29 * result + rightIndex;

      return result;
    }

  }

}
