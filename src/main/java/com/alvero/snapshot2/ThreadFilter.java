/*
 * Base for filters that decide either by time alone or by time and thread.
 */
package com.alvero.snapshot2;

public abstract class ThreadFilter {
    public abstract boolean containsTime(long time);

    public abstract boolean containsSample(long time, int threadId);
}
