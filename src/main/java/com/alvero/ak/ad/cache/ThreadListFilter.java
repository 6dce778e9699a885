/*
 * Defines three thread-list filter choices. toString returns each choice's fixed display label
 * instead of the constant name.
 */
package com.alvero.ak.ad.cache;

import org.jetbrains.annotations.NotNull;

public enum ThreadListFilter {

    FINISHED("Finished Threads"),

    LIVE("Live Threads"),

    LIVE_AND_FINISHED("Live and Finished Threads");

    @NotNull private final String label;

    private ThreadListFilter(@NotNull String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
