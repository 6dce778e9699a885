/*
 * Mutable holder of total time, depth and count.
 */
package com.alvero.snapshot2;

public class TimeStats {
    public long totalTime;

    public int depth;

    public int count;
}
