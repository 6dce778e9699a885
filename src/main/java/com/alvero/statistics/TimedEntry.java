/*
 * Holds an identifier and an accumulated duration in milliseconds, which Gson serialises under the
 * keys "id" and "ms".
 */
package com.alvero.statistics;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

class TimedEntry {
    public TimedEntry(@NotNull String id) {
        if (id == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.id = id;
    }

    @SerializedName("id")
    @NotNull
    public final String id;

    @SerializedName("ms")
    public long durationMs;
}
