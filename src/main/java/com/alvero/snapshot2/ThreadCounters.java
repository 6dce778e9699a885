/*
 * A set of per-thread counters that can change: record id, depths, count, start, total and maximum
 * times, and flags, with zero constants.
 */
package com.alvero.snapshot2;

public class ThreadCounters {

    public static final long ZERO_COUNT = 0L;
    public static final long ZERO_TOTAL = 0L;

    public int recordId;
    public int depth;
    public int maxDepth;
    public int count;
    public long startTime;
    public long totalTime;
    public long maxTime;

    public int flags;
}
