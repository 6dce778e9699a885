/*
 * Derives per-row and per-frame CPU times and invocation counts from a snapshot's CPU profile,
 * where a row (tfi) is an index into myDb.tfiValues. recompute copies the raw profile into row
 * arrays, raises each row's time to cover its children and event records, and strips excluded
 * subtrees. It then fills thread root rows and folds rows into per-frame totals and marks. The
 * getters read these arrays, so they return zero until recompute has run, and each recompute
 * replaces earlier results.
 */
package com.alvero.i.callstats;

import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.EventTable2;
import com.alvero.snapshot2.GraphTraversal;
import com.alvero.snapshot2.GraphUtils;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.PackedIds;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.Selection;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.TwoLongBuffers;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.collections.primitive.LongList;
import com.alvero.util.MathUtil;
import com.alvero.util.Settings;
import com.alvero.util.Logger2.Log;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntList;

import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CallTimes {
  @NotNull
  private final SnapshotDatabase myDb;

  /**
   * Row-indexed arrays sized by recompute's estimate, then reused and zero-filled while they stay
   * large enough; row times are kept at 1000 times the scale of frameTimes.
   */
  private long[] tfiCounts;
  private long[] tfiTimes;
  /**
   * Sum of child row times per parent row, filled by correctParentChildTimes.
   */
  private long[] childTimes;
  /**
   * Scratch buffer reused by collectTimedFrames to hold each row's traversal id.
   */
  private int[] threadIndexes;

  /**
   * Per-frame totals, reallocated on each recompute to the current frame count.
   */
  private long[] frameCounts;
  private long[] frameTimes;
  /**
   * Frames whose rows reported a time or count, taken from myDb.getCursor() during recompute.
   */
  @Nullable
  public ObjectKey markedFrames;

  @Nullable
  public Selection filter;

  public CallTimes(@NotNull SnapshotDatabase db) {
    myDb = db;
  }

  /**
   * Correction runs before subtraction so parent rows already include child time when excluded
   * subtrees are removed; with a filter the correction is redone from cleared child sums on the
   * reduced times.
   */
  public void recompute(@Nullable ProgressMonitor pm, @Nullable Selection filter) {
    final ProfiledThread[] allValues = myDb.getThreads();
    this.filter = filter;

    // maxFrameIndex may add missing ancestor rows, so it runs before sizing; 2000 plus one slot
    // per thread leaves room for rows added later, such as the thread root rows created below.
    int brutallyEstimatedTfiCount = maxFrameIndex() + (2000 + allValues.length);

    // Arrays are reallocated only when the estimate reaches their length, otherwise kept and
    // cleared, so the length can exceed the estimate; a controller adds 20000 extra slots on
    // reallocation.
    if (tfiCounts == null || brutallyEstimatedTfiCount >= tfiCounts.length) {
      if (myDb.getController() != null) brutallyEstimatedTfiCount += 20 * 1000;
      tfiCounts = new long[brutallyEstimatedTfiCount];
      tfiTimes = new long[brutallyEstimatedTfiCount];
      childTimes = new long[brutallyEstimatedTfiCount];
    } else {
      Arrays.fill(tfiCounts, 0);
      Arrays.fill(tfiTimes, 0);
      Arrays.fill(childTimes, 0);
    }

    int frameCount = myDb.getFrameCount();
    frameTimes = new long[frameCount];
    markedFrames = myDb.getCursor();
    frameCounts = new long[frameCount];

    // With an empty CPU profile the frame arrays stay zero and the row arrays keep their cleared
    // values.
    if (!myDb.cpuProfile.isNotEmpty()) return;

    {
      TwoLongBuffers cpu = myDb.cpuProfile;
      final int tfiCount = cpu.size();
      for (int i = 0; i < tfiCount; i++) {
        // Profile entries beyond the array length are dropped; the first value is time, the second
        // is count.
        if (i >= tfiTimes.length) break;
        tfiTimes[i] = cpu.firstValueAt(i);
        tfiCounts[i] = cpu.secondValueAt(i);
      }
    }

    final IntList tfiRoots = collectTimedFrames();
    correctParentChildTimes(tfiRoots, false, filter);

    subtractChildTimes(tfiRoots, filter); // subtracts times attributed to tfi children from tfi parent's time
    // A filter zeroed some rows, so child sums are rebuilt; passing true turns off the
    // event-record adjustment and bypasses the setting check.
    if (filter != null) {
      Arrays.fill(childTimes, 0);
      correctParentChildTimes(tfiRoots, true, filter);
    }

    boolean trustCounts = myDb.getCpuProfilingMode().hasInvocationCounts();
    // Rows holding time but no count get count 1; with a filter the raw profile count is used if
    // larger, e.g. raw 5 gives 5, raw 0 gives 1.
    if (trustCounts && !myDb.isDetached()) {
      for (int i = 0; i < brutallyEstimatedTfiCount; i++) {
        if (tfiCounts[i] == 0 && tfiTimes[i] > 0) {
          long want1 = 1;
          long want2 = filter != null ? myDb.cpuProfile.secondValueAt(i) : 0;
          tfiCounts[i] = Math.max(want1, want2);
        }
      }
    }

    for (int ti = 0; ti < allValues.length; ti++) {
      ProfiledThread v = allValues[ti];

      long tVal = 0;
      // Sums the thread's times over the top-level frames, the children of frame 0, and stores the
      // total in the thread's root row, creating that row if absent.
      int cookedFrame = myDb.getFrameFirstChild(0);
      while (cookedFrame != -1) {
        tVal += getTfiTime(v, cookedFrame);
        cookedFrame = myDb.getFrameNextSibling(cookedFrame);
      }

      int index = myDb.getValueIndex(v.maxDepth, 0, true);
      tfiTimes[index] = tVal;

      if (pm != null) pm.setProgress(ti, allValues.length);
    }

    LongList tfiValues = myDb.tfiValues;
    int n = tfiValues.size();
    for (int i = 0; i < n; i++) {
      long packed = tfiValues.get(i);
      // Zero entries are empty slots; collectTfiRoots skips them too.
      if (packed != 0) {
        int thread = PackedIds.keyThread(packed);
        if (thread >= frameTimes.length) continue;

        // Rows whose index does not round-trip through getValueIndex are logged and left out of
        // the totals.
        int row = myDb.getValueIndex(myDb.getRowFlags(i), thread, false);
        if (row != i) {
          Log.warn("TFI: " + i + " vs. " + row + "; " + "frame=" + thread);
          continue;
        }

        boolean reported = tfiTimes[i] > 0;
        // Integer division per row drops remainders: rows of 600 and 900 each add 0, not 1 in
        // total.
        frameTimes[thread] += tfiTimes[i] / 1000;

        if (trustCounts) {
          reported = reported || tfiCounts[i] > 0;
          frameCounts[thread] += tfiCounts[i];
        }

        // Frame 0 is never marked.
        if (reported && thread != 0)
          markedFrames.mark(thread);
      }
    }
  }

  /**
   * Visits rows in the given order, first raising a row's time to its child total, then adding
   * that time into its parent row's childTimes; a parent's sum is complete only if its children
   * come earlier in roots.
   */
  private void correctParentChildTimes(@NotNull final IntList roots, boolean resetTfiTimes, @Nullable Selection filter) {
    EventTable2 rr = myDb.jeeRecords;
    boolean fixExec = !resetTfiTimes && !rr.isEmpty();
    // Nothing runs if the setting yk.correct.times.in.ui is false, unless this is the reset pass
    // or event records exist.
    if (!resetTfiTimes && !Settings.getBoolean("yk.correct.times.in.ui", true) && !fixExec) return;

    IndexMap ti = fixExec ? myDb.getThreadIdMap() : null;

    int detectBrokenTfiCount = 0;
    for (int i = 0; i < roots.size(); i++) {
      int fromTfi = roots.get(i);

      long childTimes_from = childTimes[fromTfi];
      if (tfiTimes[fromTfi] < childTimes_from)
        tfiTimes[fromTfi] = childTimes_from;

      if (fixExec) {
        int fromFrame = myDb.getRowType(fromTfi);
        if (CallFrame.isNonRoot(fromFrame)) {
          if (filter == null || !filter.matches(myDb, fromFrame)) {
            int key1 = ti.get(myDb.getRowFlags(fromTfi));
            ArrayList<CpuInterval> by = rr.get(key1, fromFrame);
            if (by != null) {
              long total = 0;
              for (CpuInterval in : by)
                total += in.duration;

              // Interval durations are scaled by 1000 to row time units, e.g. intervals of 3 and 4
              // raise the row to at least 7000.
              if (tfiTimes[fromTfi] < total * 1000)
                tfiTimes[fromTfi] = total * 1000;
            }
          }
        }
      }

      long packed = myDb.getRowValue(fromTfi);
      int fromThreadIdx = PackedIds.keyThread(packed);
      // Frame 0 has no parent row to credit.
      if (fromThreadIdx != 0) {
        int fromParentFt = myDb.getFrameParent(fromThreadIdx);

        int threadIndex = PackedIds.keyIndex(packed);
        int tfi = myDb.getValueIndex(threadIndex, fromParentFt, false);
        // Missing or out-of-range parent rows are logged and skipped; the twelfth such row stops
        // the whole pass.
        if (tfi < 0 || tfi >= childTimes.length || fromTfi >= tfiTimes.length) {
          if (detectBrokenTfiCount > 10) {
            Log.warn("correctParentChildTimes: giving up");
            break;
          }
          detectBrokenTfiCount++;
          Log.warn("correctParentChildTimes: parentTfi=" + tfi + " tfi=" + fromTfi + " threadIndexForTfi=" + threadIndex + " frame=" + fromThreadIdx + " parentFrame=" + fromParentFt + " len1=" + childTimes.length + " len2=" + tfiTimes.length);
          continue;
        }

        childTimes[tfi] += tfiTimes[fromTfi];
      }
    }
  }

  /**
   * Builds the set of excluded frames minus included marks and event-record roots, spreads it to
   * reachable frames, prunes marked ancestors, and then zeroes or subtracts row times accordingly.
   */
  private void subtractChildTimes(@NotNull IntList roots, @Nullable Selection filter) {
    // Without a filter, excluded is a cursor from getCursor(); all three cursors are released at
    // the end.
    final ObjectKey excluded;
    if (filter != null)
      excluded = filter.excluded.resolve(myDb);
    else
      excluded = myDb.getCursor();

    final ObjectKey start = myDb.getSource().getIncludedMarks(myDb).resolve(myDb);
    GraphUtils.pruneMarkedAncestors(myDb, start);

    EventTable2 rr = myDb.jeeRecords;
    if (!rr.isEmpty()) {
      ObjectKey eventRoots = rr.collectMarks(myDb);
      GraphUtils.markReachableFrom(myDb, eventRoots);
      start.union(eventRoots);
    }

    excluded.subtract(start);
    GraphUtils.markReachableFrom(myDb, excluded);

    final ObjectKey cleared = excluded.resolve(myDb);
    GraphUtils.pruneMarkedAncestors(this.getDb(), cleared);

    // A row in the cleared set has its time subtracted from the rows of each frame on its parent
    // chain in the same thread, starting with its own frame and stopping at frame 0; a negative
    // result trips an assertion.
    for (int i = 0; i < roots.size(); i++) {
      int value = roots.get(i);
      int flags = myDb.getRowType(value);

      if (cleared.isSetSafe(flags)) {
        int threadIndex = myDb.getRowFlags(value);
        long time = tfiTimes[value];
        if (time > 0) {
          int p = flags;
          while (p != 0) {
            int tfi = myDb.getValueIndex(threadIndex, p, false);
            if (tfi != -1) {
              tfiTimes[tfi] -= time;
              if (tfiTimes[tfi] < 0)
                Assertions.assertionFailed();
            }
            p = myDb.getFrameParent(p);
          }
        }
      }

      // Rows outside the filter's included set or inside excluded lose their time; their count
      // survives only when the frame is in start and still included.
      boolean excludeSnapshotRing = filter != null && !filter.included.isSetSafe(flags);

      if (excludeSnapshotRing || excluded.isSetSafe(flags)) {
        tfiTimes[value] = 0;
        if (excludeSnapshotRing || !start.isSet(flags))
          tfiCounts[value] = 0;
      }
    }

    myDb.releaseCursor(excluded);
    myDb.releaseCursor(cleared);
    myDb.releaseCursor(start);
  }

  /**
   * Returns every non-empty row sorted by its frame's traversal id, the order
   * correctParentChildTimes processes rows in.
   */
  private IntList collectTimedFrames() { // sorted by traversal order
    IntList ans = collectTfiRoots();

    final int[] ids = new int[myDb.getFrameCount()];
    {
      GraphTraversal gt = new GraphTraversal(myDb) {
        int i;

        @Override
        public boolean isMatch(int frameIndex) {
          // Records each frame's position in the sequence of isMatch calls.
          ids[frameIndex] = i++;
          return true;
        }
      };
      gt.checkNoCycles();
    }

    int len = myDb.tfiValues.size();
    // The buffer grows to at least 1024 or 110% of the row count, e.g. 2000 rows give 2200, so
    // later calls with a few more rows reuse it.
    if (threadIndexes == null || threadIndexes.length < len) {
      threadIndexes = new int[Math.max(1024, (int) (1.1 * len))];
    }
    int[] ft = threadIndexes;
    for (int i = 0; i < len; i++)
      ft[i] = ids[myDb.getRowType(i)];

    ArrayUtils.sort(ans.buffer(), 0, ans.size(), (a, b) -> MathUtil.compare(ft[a], ft[b]));
    return ans;
  }

  /**
   * Returns one past the largest row index after walking up from every non-empty row and creating
   * missing parent rows on the way, so new rows count too; without a CPU profile or memory part it
   * only scans existing rows.
   */
  private int maxFrameIndex() {
    int ans = -1;
    IntList nextBatch = collectTfiRoots();

    if (!myDb.cpuProfile.isNotEmpty() && !myDb.hasMemoryPart()) {
      for (int i = 0; i < nextBatch.size(); i++)
        ans = Math.max(ans, nextBatch.get(i));
      return ans + 1;
    }

    while (!nextBatch.isEmpty()) {
      IntList parentBatch = new IntList();
      for (int i = 0; i < nextBatch.size(); i++) {
        int value = nextBatch.get(i);
        ans = Math.max(ans, value);

        long packed = myDb.getRowValue(value);

        int fromThreadIdx = PackedIds.keyThread(packed);
        if (fromThreadIdx == 0) continue;

        int threadIndex = PackedIds.keyIndex(packed);
        int fromParentFt = myDb.getFrameParent(fromThreadIdx);
        int tfi = myDb.getValueIndex(threadIndex, fromParentFt, false);
        // An existing parent is not followed; only newly created rows are walked up in the next
        // batch, so the loop ends once a batch creates no rows.
        if (tfi != -1) continue;

        tfi = myDb.getValueIndex(threadIndex, fromParentFt, true);
        if (tfi < 0)
          Assertions.assertionFailed();

        parentBatch.add(tfi);
      }
      IntList processed = nextBatch;
      nextBatch = parentBatch;
      processed.clear();
    }
    return ans + 1;
  }

  /**
   * Indexes of all non-zero entries in tfiValues, ascending.
   */
  private IntList collectTfiRoots() {
    IntList result = new IntList();
    final int count = myDb.tfiValues.size();
    for (int i = 0; i < count; i++)
      if (myDb.tfiValues.get(i) != 0)
        result.add(i);
    return result;
  }

  /**
   * Zero before the first recompute or for frames beyond the current frame count.
   */
  public long getFrameCount(int frameIndex) {
    if (frameCounts == null) return 0;
    if (frameIndex >= frameCounts.length) return 0;
    return frameCounts[frameIndex];
  }

  public long getFrameTime(int i) {
    if (frameTimes == null) return 0;
    if (i >= frameTimes.length) return 0;
    return frameTimes[i];
  }

  @NotNull
  public SnapshotDatabase getDb() {
    return myDb;
  }

  /**
   * info.maxDepth is the first lookup key; lookup never creates rows, and a missing row yields 0.
   */
  public long getTfiTime(@NotNull ProfiledThread info, int frameIndex) {
    int tfi = myDb.getValueIndex(info.maxDepth, frameIndex, false);
    return tfi == -1 ? 0 : tfiTimes[tfi];
  }

  public long getTfiCount(@NotNull ProfiledThread info, int frameIndex) {
    int tfi = myDb.getValueIndex(info.maxDepth, frameIndex, false);
    return tfi == -1 ? 0 : tfiCounts[tfi];
  }
}
