/*
 * Enumerates the elements of a sub-list view by finding the array that ultimately backs it and
 * reading a window of that array. The parent link, start offset and size fields are resolved in
 * the constructor. findBackingArray follows parent links through nested sub-lists until it reaches
 * an object whose analysis is an ArrayRecordList. records() then iterates from offset up to offset
 * + size, clipped to the array length.
 */
package com.alvero.heap.stats.collections;

import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class SubListRecordList extends FlowAnalysis {

    private final int parentOffset;

    private final int offsetOffset;

    private final int sizeOffset;

    public SubListRecordList(@NotNull final ClassInfo my) {
        this.parentOffset = my.indexOfInstanceFieldAny("root", "parent", "l", "fullList");
        this.offsetOffset = my.indexOfPrimitiveField("offset");
        this.sizeOffset = my.indexOfPrimitiveField("size");
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return sizeOffset < 0 ? -1 : (int) snapshot.readPrimitiveAt(instanceId, sizeOffset);
    }

    /**
     * Recurses through each nested sub-list using that level's own parent offset. It returns 0
     * when a link is null or the chain reaches an object with any other analysis.
     */
    private int findBackingArray(@NotNull final HeapSnapshot snapshot, final int flowId) {
        if (offsetOffset < 0 || flowId == 0) {
            return 0;
        }
        final FlowAnalysis flow = snapshot.getClassInfoOf(flowId).getFlowAnalysis();
        if (flow instanceof ArrayRecordList) {
            return ((ArrayRecordList) flow).findBackingArray(snapshot, flowId);
        }
        if (flow instanceof SubListRecordList) {
            final int parent = snapshot.referenceAt(flowId, ((SubListRecordList) flow).parentOffset + 1);
            return ((SubListRecordList) flow).findBackingArray(snapshot, parent);
        }
        return 0;
    }

    @NotNull
    @Override
    public final IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        // All three fields are needed to locate the window, so a missing one gives no elements.
        if (offsetOffset < 0 || parentOffset < 0 || sizeOffset < 0) {
            return emptyRecords;
        }
        final int backingArray = findBackingArray(snapshot, instanceId);
        if (backingArray == 0) {
            return emptyRecords;
        }

        final int start = (int) snapshot.readPrimitiveAt(instanceId, offsetOffset);
        final int size = (int) snapshot.readPrimitiveAt(instanceId, sizeOffset);
        // Example: offset 3, size 4 and array length 5 give end 5, so only indices 3 and 4 are
        // visited.
        final int end = Math.min(start + size, snapshot.getArrayLength(backingArray, 0));

        return new IntMarkSet() {
            int myIndex = -1;

            @Override
            public boolean moveNext() {
                // The first call positions on start; if start is already at or past end, nothing
                // is returned.
                if (myIndex == -1) {
                    myIndex = start;
                } else {
                    ++myIndex;
                }
                return myIndex < end;
            }

            @Override
            public int currentId() {
                return snapshot.referenceAt(backingArray, 1 + myIndex);
            }
        };
    }
}
