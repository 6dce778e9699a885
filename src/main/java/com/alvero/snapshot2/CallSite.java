/*
 * Holds one call-site record: a method id, a line number and a snapshot time, all fixed, plus a
 * state bit mask that can change and is tested against the FLAG constants.
 */
package com.alvero.snapshot2;

public final class CallSite {

    public static final int FLAG_02 = 2;
    public static final int FLAG_04 = 4;
    public static final int FLAG_80 = 128;
    public static final int FLAG_40 = 64;
    public static final int FLAG_400 = 1024;
    public static final int FLAG_800000 = 8388608;

    public final long timestamp;
    public final int lineNumber;
    public final int methodId;
    public int state;

    public CallSite(int lineNumber, int methodId, int state, long snapTime) {
        this.lineNumber = lineNumber;
        this.methodId = methodId;
        this.state = state;
        this.timestamp = snapTime;
    }

    /**
     * Tests only the FLAG_800000 bit of the given state and ignores all other bits.
     */
    public static boolean isExternal(int state) {
        return (state & FLAG_800000) != 0;
    }
}
