/*
 * Pairs a snapshot database with an optional CallTimes cache. getCache returns the given cache, or
 * the database's observer when none was given.
 */
package com.alvero.snapshot2;

import com.alvero.i.callstats.CallTimes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbContext {

    @NotNull
    private final SnapshotDatabase myDb;

    @Nullable
    private final CallTimes cacheOverride;

    public DbContext(@NotNull SnapshotDatabase d, @Nullable CallTimes cache) {
        // A null database is rejected at construction instead of failing later in getDb or
        // getCache.
        if (d == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        myDb = d;
        cacheOverride = cache;
    }

    @NotNull
    public SnapshotDatabase getDb() {
        SnapshotDatabase d = myDb;
        if (d == null) {
            throw new IllegalStateException("Method must not return null");
        }

        return d;
    }

    @Nullable
    public CallTimes getCache() {
        return cacheOverride != null? cacheOverride : myDb.getObserver();
    }
}
