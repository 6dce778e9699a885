/*
 * Holds per-class object counts and byte sizes plus grand totals; subclasses fill statsByClass,
 * objectCount and totalSize, and callers read them through the accessors.
 */
package com.alvero.ak.diff.view;

import com.alvero.heap.stats.ClassKey;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public abstract class StatisticsBase {

    @NotNull
    final HashMap<ClassKey, StatEntry> statsByClass = new HashMap<>();
    int objectCount;
    long totalSize;

    /**
     * A mutable accumulator per class, updated in place after computeIfAbsent.
     */
    static final class StatEntry {
        public int count;
        public long size;
    }

    /**
     * Lists classes in HashMap iteration order, which the map does not define.
     */
    public ClassKey[] getClasses() {
        return statsByClass.keySet().toArray(ClassKey.EMPTY_ARRAY);
    }

    /**
     * Returns 0 for a class that has no entry, and sizeFor does the same, so callers need no null
     * check.
     */
    public int countFor(@NotNull ClassKey clazz) {
        assert clazz != null;
        StatEntry stat = statsByClass.get(clazz);
        if (stat == null) {
            return 0;
        }
        return stat.count;
    }

    public long sizeFor(@NotNull ClassKey clazz) {
        assert clazz != null;
        StatEntry stat = statsByClass.get(clazz);
        if (stat == null) {
            return 0;
        }
        return stat.size;
    }

    public int getTotalObjects() {
        return objectCount;
    }

    public long getTotalBytes() {
        return totalSize;
    }
}
