/*
 * Sums per-class object counts and sizes from the snapshot database's instanceCounts records into
 * the inherited overall totals and into one StatEntry per ClassKey.
 */
package com.alvero.ak.diff.view;

import com.alvero.snapshot2.TimeStats;
import com.alvero.heap.stats.ClassKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.obfuscator.ClassRef;
import com.alvero.util.RecordEntry;

import org.jetbrains.annotations.NotNull;

/**
 * Class size stats
 */
public class ClassSizeTotals extends StatisticsBase {

  public ClassSizeTotals(@NotNull SnapshotDatabase sdb) {
    for (final RecordEntry e : sdb.instanceCounts) {
      final TimeStats totals = (TimeStats)e.getValue();
      final String className = sdb.getString(totals.count);
      // Records whose count field resolves to no string are skipped, so they add to neither the
      // overall totals nor any class entry.
      if (className == null) {
        continue;
      }

      final int count = totals.depth;
      // A negative totalTime counts as zero, so -5 adds 0 bytes to both totalSize and the class
      // entry.
      final long size = Math.max(totals.totalTime, 0L);

      objectCount += count;
      totalSize += size;

      final ClassKey cls = ClassKey.forClass(new ClassRef(sdb, className));

      // Records that map to the same ClassKey accumulate into one shared entry.
      final StatEntry se = statsByClass.computeIfAbsent(cls, unused -> new StatEntry());
      se.count += count;
      se.size += size;
    }
  }

}
