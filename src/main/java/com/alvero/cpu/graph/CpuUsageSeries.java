/*
 * Produces a per-sample usage value for one thread id from snapshot records. For each chart index,
 * the column maps to a record in the database telemetry. In that record, the newest call site
 * whose lineNumber equals the thread id supplies a timestamp. valueAt turns the timestamp
 * difference between two neighbouring records into a percentage of the elapsed column time.
 */
package com.alvero.cpu.graph;

import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphStyle;
import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Checks;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CpuUsageSeries extends ChartSeries<ThreadSnapshot> {
    private final int threadId;
    @NotNull
    private final SnapshotDatabase myDb;

    public CpuUsageSeries(@NotNull final SnapshotDatabase profileDb, final int threadId) {
        super(GraphStyle.DOMINATING_LINE, Theme.CPU_USAGE_COLOR, "CPU usage");
        myDb = profileDb;
        if (threadId < 0) Checks.fail();
        this.threadId = threadId;
    }

    @Nullable
    private CallSite findSample(@NotNull final CallSite[] samples) {
        final int threadId = this.threadId;
        // Scans from the end so the last matching entry wins, and returns null if none matches.
        for (int i = samples.length - 1; i >= 0; i--) {
            final CallSite sample = samples[i];
            if (sample.lineNumber == threadId) {
                return sample;
            }
        }
        return null;
    }

    private long cpuTimeAt(final int index) {
        final int id = column.getRecordIndex(index);
        final ThreadSnapshot threadSnapshot = myDb.telemetry.get(id);
        final CallSite timeSample = findSample(threadSnapshot.entries);
        // A record with no matching entry counts as 0.
        return timeSample != null ? timeSample.timestamp : 0L;
    }

    @Override
    public final long valueAt(final int index) {
        if (index < 0) Checks.fail();
        // Index 0 has no predecessor, so its value is 0.
        if (index == 0) {
            return 0;
        }
        else {
            if (column == null) Checks.fail();
            final int previousIndex = index - 1;
            final long cpuTime = cpuTimeAt(index) - cpuTimeAt(previousIndex);
            // A drop between records, for example when a record has no matching entry, yields 0
            // instead of a negative value.
            if (cpuTime < 0) {
                return 0;
            }
            final double timeDiff = column.getTimestamp(index) - column.getTimestamp(previousIndex);
            // The long division truncates first: a difference of 1,500,000,000 becomes 1500. Over
            // a column time difference of 3000 that gives 0.5 * 100 = 50, and anything above 100
            // is capped at 100.
            return Math.min(100, MathUtil.round((cpuTime / 1000000) / timeDiff * 100));
        }
    }
}
