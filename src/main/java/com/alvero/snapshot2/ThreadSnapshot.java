/*
 * Thread snapshot with 12 buckets, start and end arrays of length maxStart, and a CallSite array
 * of length count. The constructor calls Assertions.fail when count is not zero without states, or
 * negative with states. percent multiplies bucket 11 by 100.
 */
package com.alvero.snapshot2;

import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public class ThreadSnapshot extends IntHolder {
    public final boolean hasCapacity;

    @NotNull
    public final int[] buckets = new int[12];
    @NotNull
    public final int[] starts;
    @NotNull
    public final int[] ends;
    @NotNull
    public final CallSite[] entries;

    public ThreadSnapshot(int maxStart, int count, boolean hasStates) {
        if (hasStates) {
            if (count < 0)
                Assertions.fail();
        } else {
            if (count != 0)
                Assertions.fail();
        }
        starts = new int[maxStart];
        ends = new int[maxStart];
        entries = new CallSite[count];
        hasCapacity = hasStates;
    }

    public final long percent() {
        return buckets[11] * 100L;
    }
}
