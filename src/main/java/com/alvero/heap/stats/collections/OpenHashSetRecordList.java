/*
 * Enumerates the members of an open-addressed hash set by scanning its backing table array. The
 * table and size fields are resolved in the constructor. The REMOVED and FREE marker values are
 * looked up once, on the first records() call, and every SetIterator this object creates uses
 * them. Record reuses this class and reads SetIterator.myIndex to fetch values stored in a
 * parallel array.
 */
package com.alvero.heap.stats.collections;

import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class OpenHashSetRecordList extends FlowAnalysis {

    private final int setOffset;

    private final int sizeOffset;

    /**
     * Marker values compared against table slots; -1 until initialize runs.
     */
    private int removedMarker = -1;

    private int freeMarker = -1;

    private boolean initialized;

    public OpenHashSetRecordList(@NotNull final ClassInfo relatedMyClass) {
        this.setOffset = relatedMyClass.indexOfInstanceField("_set");
        this.sizeOffset = relatedMyClass.indexOfPrimitiveField("_size");
    }

    private void initialize(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        if (initialized) {
            return;
        }
        // Markers come from the class of the first instance seen; later instances reuse them.
        initialized = true;
        removedMarker = findConstant(snapshot, "REMOVED", snapshot.getClassId(instanceId));
        freeMarker = findConstant(snapshot, "FREE", snapshot.getClassId(instanceId));
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return sizeOffset < 0 ? -1 : (int) snapshot.readPrimitiveAt(instanceId, sizeOffset);
    }

    /**
     * Returns the id of the table array, or 0 if the field is null.
     */
    public int getTable(@NotNull final HeapSnapshot snapshot, final int flowId) {
        return snapshot.referenceAt(flowId, 1 + setOffset);
    }

    @NotNull
    @Override
    public final IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        if (instanceId == 0 || setOffset < 0) {
            return emptyRecords;
        }
        initialize(snapshot, instanceId);

        final int setId = getTable(snapshot, instanceId);
        return setId == 0 ? emptyRecords : new SetIterator(snapshot, setId);
    }

    class SetIterator implements IntMarkSet {

        @NotNull
        private final HeapSnapshot snapshot;

        private final int setId;

        /**
         * Starts at the table length and is decremented before each read, so after a true moveNext
         * it holds the index of the slot just returned. Example: with length 4, slots 3, 2, 1 and
         * 0 are read in that order.
         */
        int myIndex;

        int current = 0;

        public SetIterator(@NotNull final HeapSnapshot snapshot, final int setId) {
            this.snapshot = snapshot;
            this.setId = setId;
            this.myIndex = snapshot.getArrayLength(setId, 0);
        }

        @Override
        public boolean moveNext() {
            // walks the table backwards, skipping empty, free and removed slots
            while (myIndex-- > 0) {
                final int t = this.snapshot.referenceAt(setId, 1 + myIndex);
                if (t != 0 && t != freeMarker && t != removedMarker) {
                    current = t;
                    return true;
                }
            }
            // After the scan, myIndex is below zero, so the loop test fails at once on every later
            // call.
            return false;
        }

        @Override
        public int currentId() {
            return current;
        }
    }
}
