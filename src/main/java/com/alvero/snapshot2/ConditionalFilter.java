/*
 * Filters samples by a fixed time window and a per-thread row filter. It keeps each thread's
 * result in two int sets, so the row filter is asked about a given thread id at most once.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntSet;
import com.alvero.ui.RowFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accepts samples within a time range whose thread passes the {@link com.alvero.ui.RowFilter};
 * the decision for each thread is cached.
 */
public final class ConditionalFilter extends ThreadFilter {

    @Nullable
    private final RowFilter filter;

    private final long minTime;
    private final long maxTime;

    /**
     * Caches keyed by thread id. A thread is added to only one of the two sets, and only the first
     * time it is decided.
     */
    @NotNull
    private final IntSet accepted;
    @NotNull
    private final IntSet rejected;

    public ConditionalFilter(@Nullable RowFilter filter, long minTime, long maxTime) {
        this.filter = filter;
        this.minTime = minTime;
        this.maxTime = maxTime;

        this.accepted = new IntSet();
        this.rejected = new IntSet();
    }

    @Override
    public boolean containsTime(long time) {
        return AbstractObjectFilter.inRange(minTime, maxTime, time);
    }

    /**
     * With no filter, every thread is accepted and added to accepted, so acceptedCount still
     * counts the distinct threads seen. Otherwise the cached results are checked before
     * filter.isMatched is called.
     */
    private boolean decide(int item) {
        if (filter == null) {
            accepted.add(item);
            return true;
        }
        if (accepted.contains(item)) {
            return true;
        }
        if (rejected.contains(item)) {
            return false;
        }
        if (filter.isMatched(item)) {
            accepted.add(item);
            return true;
        }
        rejected.add(item);
        return false;
    }

    @Override
    public boolean containsSample(long time, final int threadId) {
        // The time test runs first, so the thread of a sample outside the window is neither
        // decided nor counted.
        return containsTime(time) && decide(threadId);
    }

    /**
     * The number of distinct thread ids accepted so far; it grows only as containsSample sees new
     * in-window samples.
     */
    public final int acceptedCount() {
        return accepted.size();
    }
}
