/*
 * Collects time ranges, each bound to one thread id or to NONE_ID for all threads. A sample is
 * accepted when some range covering its time applies to its thread. minStart and maxEnd follow the
 * outer bounds of all ranges for containsTime. threadSet and matchAll let containsSample reject
 * unknown threads before it scans every range.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.collections.primitive.LongList;

import org.jetbrains.annotations.NotNull;

public final class RangeFilter extends ThreadFilter {

    static final int NONE_ID = -1;

    @NotNull
    private final LongList starts = new LongList();
    @NotNull
    private final LongList ends = new LongList();
    @NotNull
    private final IntList threadIds = new IntList();
    /**
     * Start at the extreme values so that the first addRange sets both bounds.
     */
    private long minStart = Long.MAX_VALUE;
    private long maxEnd = Long.MIN_VALUE;
    @NotNull
    private final IntSet threadSet = new IntSet();
    private boolean matchAll = false;

    public RangeFilter() {
    }

    public void addRange(long startTime, long endTime, int threadId) {
        starts.add(startTime);
        ends.add(endTime);
        threadIds.add(threadId);
        if (threadId == NONE_ID) {
            matchAll = true;
        } else {
            threadSet.add(threadId);
        }

        minStart = Math.min(minStart, startTime);
        maxEnd = Math.max(maxEnd, endTime);
    }

    @Override
    public boolean containsTime(long time) {
        return AbstractObjectFilter.inRange(minStart, maxEnd, time);
    }

    @Override
    public boolean containsSample(long time, int threadId) {
        int size = starts.size();
        if (size == 0)
            return false;
        // Skips the scan when no range is for all threads and this thread never had a range.
        if (!matchAll && !threadSet.contains(threadId))
            return false;
        for (int i = 0; i < size; i++) {
            long min = starts.get(i);
            int absId = threadIds.get(i);
            long max = ends.get(i);
            // For example, with ranges 0..10 for thread 3 and 20..30 for NONE_ID, a sample at 25
            // on thread 7 passes through the second range. A sample at 5 on thread 7 fails,
            // because only the first range covers it and that range is for thread 3.
            if (AbstractObjectFilter.inRange(min, max, time)) {
                if (absId == NONE_ID || absId == threadId)
                    return true;
            }
        }
        return false;
    }
}
