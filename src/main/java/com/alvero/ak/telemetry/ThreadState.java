/*
 * Defines a fixed set of named, themed thread states and maps a raw integer status to one of them.
 * Each state carries a display name and a color read from the theme's thread-state palette.
 * fromFlags tests the status values and bits in a fixed priority order, so a status with several
 * bits set resolves to the first match.
 */
package com.alvero.ak.telemetry;

import com.alvero.snapshot2.CallSite;
import com.alvero.ui.laf.theme.Theme;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * Holds threads states with associated names and colors.
 *
 */
public final class ThreadState {
    /**
     * The colors are read from Theme once, when the class is initialized, so later theme changes
     * are not reflected in these constants.
     */
    public static @NotNull final ThreadState NEW = new ThreadState("New", Theme.threadStates.newColor);
    public static @NotNull final ThreadState TERMINATED = new ThreadState("Terminated", Theme.threadStates.terminatedColor);
    public static @NotNull final ThreadState RUNNABLE = new ThreadState("Runnable", Theme.threadStates.runnableColor);
    public static @NotNull final ThreadState WAITING = new ThreadState("Waiting", Theme.threadStates.waitingColor);
    public static @NotNull final ThreadState WAITING_IN_NATIVE = new ThreadState("Waiting in native", Theme.threadStates
            .waitingInNativeColor);
    public static @NotNull final ThreadState BLOCKED = new ThreadState("Blocked", Theme.threadStates.blockedColor);
    public static @NotNull final ThreadState SLEEPING = new ThreadState("Sleeping", Theme.threadStates.sleepingColor);
    public static @NotNull final ThreadState UNKNOWN = new ThreadState("Unknown", Theme.threadStates.unknownColor);

    public @NotNull final String myName;
    public @NotNull final Color color;

    /**
     * The constructor is private, so these eight constants are the only instances and can be
     * compared by identity.
     */
    private ThreadState(@NotNull String name, @NotNull Color color) {
        if (name == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        if (color == null) throw new IllegalArgumentException("Parameter 2 must not be null");
        myName = name;
        this.color = color;
    }

    // status bits: 0x400 blocked, 4 running, 2 terminated, 0x80 waiting, 0x40 sleeping
    public static @NotNull ThreadState fromFlags(int threadStatus) {
        // The -1 test must come before the bit tests, because -1 has every bit set and would
        // otherwise match BLOCKED. Example: 0x404 gives BLOCKED because 0x400 is tested before 4,
        // 0x84 gives RUNNABLE or WAITING_IN_NATIVE, 0xC0 gives SLEEPING, 0x80 gives WAITING, and
        // 0x40 alone falls through to UNKNOWN.
        ThreadState state;
        if (threadStatus == 0) {
            state = NEW;
            if (state != null) return state;
        } else if (threadStatus == -1) {
            state = UNKNOWN;
            if (state != null) return state;
        } else if ((threadStatus & 0x400) != 0) {
            state = BLOCKED;
            if (state != null) return state;
        } else if ((threadStatus & 4) != 0) {
            // Bit 4 alone does not settle the state; CallSite.isExternal on the same status
            // chooses between the native-waiting state and RUNNABLE.
            state = CallSite.isExternal(threadStatus) ? WAITING_IN_NATIVE : RUNNABLE;
            if (state != null) return state;
        } else if ((threadStatus & 2) != 0) {
            state = TERMINATED;
            if (state != null) return state;
        } else if ((threadStatus & 0x80) != 0) {
            if ((threadStatus & 0x40) != 0) {
                state = SLEEPING;
                if (state != null) return state;
            } else {
                state = WAITING;
                if (state != null) return state;
            }
        } else {
            state = UNKNOWN;
            if (state != null) return state;
        }
        throw new IllegalStateException("Method must not return null");
    }
}
