/*
 * Abstract base for analyses that produce key-value entries, whose records() view is just the
 * entries iterator, so a subclass supplies only the key-value walk and callers can use it wherever
 * a plain id sequence is expected.
 */
package com.alvero.heap.stats.collections;

import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public abstract class EntryRecordList extends FlowAnalysis {

    @NotNull
    public abstract KeyValueIterator entries(@NotNull HeapSnapshot snapshot, int instanceId);

    @NotNull
    @Override
    public IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return entries(snapshot, instanceId);
    }
}
