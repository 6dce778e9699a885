/*
 * Builds the list of monitor records from a snapshot and folds their times into per-thread values
 * on the call-frame tree. collect must run before the getters return anything useful. Each run
 * clears and rebuilds the list, the thread data, the total count and the duration, except for the
 * two snapshot kinds it skips, where it returns early and leaves earlier results in place. Each
 * kept record adds its time at its frame on the waiting thread. Each thread touched this way then
 * has its values raised up the tree, so that a caller holds at least the sum of its children.
 */
package com.alvero.monitor2;

import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.ByteUtils;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.GraphTraversal;
import com.alvero.snapshot2.ObjectStats;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.util.Logger2.Log;
import com.alvero.util.RecordEntry;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class MonitorCollector {
  private final @NotNull SnapshotDatabase myDb;
  private final @NotNull ArrayList<MonitorEntry> monitors = new ArrayList<>();

  private long profilingDuration;
  private long totalCount;

  public MonitorCollector(final @NotNull SnapshotDatabase db) {
    myDb = db;
  }

  public void collect() {
    if (myDb.isHprofVanilla() || myDb.isPhd()) return;
    final SnapshotDatabase db = myDb;
    monitors.clear();
    final ProfiledThread[] threads = db.getThreads();
    for (final ProfiledThread thread : threads) {
      // Monitor values live on the thread objects, so values from an earlier run are cleared
      // before any new ones are added.
      thread.clearMonitorData();
    }

    final int frameCount = db.getFrameCount();
    for (final RecordEntry entry : db.monitors) {
      final ObjectStats stats = (ObjectStats)entry.getValue();
      // The monitor fields travel in ObjectStats slots: waiter thread, frame index, owner thread,
      // class string key, time and count come from allocations, allocatedBytes, maxDepth, depth,
      // timestamp and myCount, in that order.
      final int monitorWaiter = stats.allocations;
      final int frameIndex = stats.allocatedBytes;
      final int monitorOwner = stats.maxDepth;
      final int classKey = stats.depth;
      final long nanoseconds = stats.timestamp;
      final long myCount = stats.myCount;

      // A record is skipped when its frame index is 0, when the index is past the last frame (with
      // a warning), or when its count is 0.
      if (frameIndex == 0) {
        continue;
      }

      if (frameIndex >= frameCount) {
        Log.warn("monitors: frame " + frameIndex + " of " + frameCount);
        continue;
      }

      if (myCount == 0) {
        continue;
      }
      
      // Records whose frame's class is under the com.alvero.probes. prefix are excluded.
      if (db.getMethodChecked(frameIndex).getClassRef().getFullName().startsWith("com.alvero.probes.")) {
        continue;
      }

      // Time is stored divided by 1000, so a timestamp of 2,500,000 becomes 2,500; a class name
      // the database cannot resolve becomes "<unknown>".
      monitors.add(new MonitorEntry(db.getThread(monitorWaiter),
                                    db.getThread(monitorOwner),
                                    new ClassRef(myDb, StringUtils.orDefault(db.getString(classKey), "<unknown>")),
                                    new CallFrame(frameIndex),
                                    nanoseconds / 1000,
                                    myCount));
    }

    // The total counts kept records only, not the skipped ones.
    totalCount = 0;
    final HashSet<ProfiledThread> affectedThreads = new HashSet<>();
    for (final MonitorEntry entry : monitors) {
      // Time is booked on the waiter's thread, never on the owner's.
      final ProfiledThread thread = entry.waiter.monitor;
      thread.addMonitorValue(entry.frame.getIndex(), entry.time);
      affectedThreads.add(thread);
      totalCount += entry.myCount;
    }
    for (final ProfiledThread monitor : affectedThreads) {
      accumulate(monitor);
    }

    // The duration is stored as two int properties joined by ByteUtils.composeLong, then divided
    // by 1000 like the entry times.
    this.profilingDuration = ByteUtils.composeLong(db.getIntProperty("yjp.monitor.profiling.duration.ns.low"),
                                                   db.getIntProperty("yjp.monitor.profiling.duration.ns.high")) / 1000;
  }

  public ArrayList<MonitorEntry> getMonitors() {
    return monitors;
  }

  public long getProfilingDuration() {
    return profilingDuration;
  }

  public long getTotalCount() {
    return totalCount;
  }

  /**
   * Raises each caller frame's value to the sum of its children when that sum is larger: with
   * children at 30 and 50, a caller holding 20 becomes 80, while one holding 100 stays at 100.
   * Frame 0 is then set to the plain sum of its direct children, whatever it held before.
   */
  private void accumulate(final ProfiledThread thread) {
    final SnapshotDatabase db = myDb;
    new GraphTraversal(db) {
      @Override
      public boolean isMatch(final int callerIndex) {
        long total = 0;
        for (int child = db.getFrameFirstChild(callerIndex); child != -1; child = db.getFrameNextSibling(child)) {
          total += thread.getMonitorValue(child);
        }
        if (total > thread.getMonitorValue(callerIndex)) {
          thread.setMonitorValue(callerIndex, total);
        }

        return true;
      }
    }.checkNoCycles();

    long total = 0;
    for (int child = db.getFrameFirstChild(0); child != -1; child = db.getFrameNextSibling(child)) {
      total += thread.getMonitorValue(child);
    }
    thread.setMonitorValue(0, total);
  }
}
