/*
 * Base for analyses that yield key-value entries. records() exposes the entries iterator as a
 * plain id sequence, and the hasKeys, acceptsKey and acceptsValue hooks return true unless a
 * subclass narrows them.
 */
package com.alvero.heap.stats.collections;

import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public abstract class KeyedRecordList extends FlowAnalysis {

    @NotNull
    public abstract KeyValueIterator entries(@NotNull HeapSnapshot snapshot, int instanceId);

    public boolean hasKeys() {
        return true;
    }

    public boolean acceptsKey(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return true;
    }

    /**
     * Record reads this once per entries() call to decide whether getValue reads real values.
     */
    public boolean acceptsValue(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return true;
    }

    @NotNull
    @Override
    public IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return entries(snapshot, instanceId);
    }
}
