/*
 * Reads an array-backed list through two fields, each found once in the constructor under any of
 * several names: a backing array and a size. Its records walk visits the array slots from 0 up to
 * the smaller of the array length and the size.
 */
package com.alvero.heap.stats.collections;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.i.b.a.FlowAnalysis;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the first size elements of an array-backed list.
 */
public class ArrayRecordList extends FlowAnalysis {

    private final int arrayOffset;

    private final int sizeOffset;

    public ArrayRecordList(@NotNull final ClassInfo relatedMyClass) {
        // A negative offset means none of the names exists; findBackingArray then gives 0, and
        // records gives nothing.
        arrayOffset = relatedMyClass.indexOfInstanceFieldAny("elementData", "array", "_items");
        sizeOffset = relatedMyClass.indexOfPrimitiveFieldAny("size", "elementCount", "_size");
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return sizeOffset < 0 ? -1 : (int) snapshot.readPrimitiveAt(instanceId, sizeOffset);
    }

    public int findBackingArray(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        // An object's reference fields are read at slot 1 plus the field index.
        return arrayOffset < 0 || instanceId == 0 ? 0 : snapshot.referenceAt(instanceId, 1 + arrayOffset);
    }

    @NotNull
    @Override
    public IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        final int array = findBackingArray(snapshot, instanceId);
        if (array == 0) {
            return emptyRecords;
        }
        final int length = snapshot.getArrayLength(array, 0);
        // Without a size field every slot of the array counts.
        final int end = sizeOffset < 0 ? length : Math.min(length, sizeOf(snapshot, instanceId));
        // Example: a 10-slot array with size 3 gives end 3, so the walk yields slots 0, 1 and 2; a
        // size of 12 is capped at 10.
        return new IntMarkSet() {
            int index = -1;

            @Override
            public boolean moveNext() {
                // Because index is incremented first, the first moveNext stands on slot 0.
                return ++index < end;
            }

            @Override
            public int currentId() {
                return snapshot.referenceAt(array, 1 + index);
            }
        };
    }
}
