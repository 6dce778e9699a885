/*
 * Reports only a collection's size, read from whichever primitive field named size, _size or _pos
 * the class has. records() always returns no elements, so callers get a count but no element ids.
 */
package com.alvero.heap.stats.collections;

import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class PackedLong extends FlowAnalysis {

    private final int sizeOffset;

    public PackedLong(@NotNull final ClassInfo relatedMyClass) {
        this(relatedMyClass, "size", "_size", "_pos");
    }

    public PackedLong(@NotNull final ClassInfo relatedMyClass, @NotNull final String... sizeNames) {
        sizeOffset = relatedMyClass.indexOfPrimitiveFieldAny(sizeNames);
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        // -1 signals that none of the size fields was found.
        return sizeOffset < 0 ? -1 : (int) snapshot.readPrimitiveAt(instanceId, sizeOffset);
    }

    @NotNull
    @Override
    public IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int flowId) {
        return emptyRecords;
    }
}
