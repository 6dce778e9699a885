/*
 * Enumerates the elements of a linked-list instance by walking its node chain in the heap
 * snapshot. The list class's fields (first, header or voidLink, size) are resolved in the
 * constructor. The node class's next and item offsets are resolved lazily on the first records()
 * call and reused afterwards. Two layouts are handled: a null-terminated chain that starts at the
 * first field, or a circular chain entered through a header node, where the walk stops on
 * returning to that header.
 */
package com.alvero.heap.stats.collections;

import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class LinkedListRecordList extends FlowAnalysis {

    /**
     * Node-class offsets, filled by resolveOffsets; they stay -1 if the snapshot has no node
     * class.
     */
    private int nextOffset = -1;

    private int itemOffset = -1;

    private final int firstOffset;

    private final int headerOffset;

    private final int sizeOffset;

    private boolean initialized;

    public LinkedListRecordList(@NotNull final ClassInfo relatedMyClass) {
        firstOffset = relatedMyClass.indexOfInstanceField("first");
        headerOffset = relatedMyClass.indexOfInstanceFieldAny("header", "voidLink");
        sizeOffset = relatedMyClass.indexOfPrimitiveField("size");
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        // -1 signals that the list class has no primitive size field.
        return sizeOffset < 0 ? -1 : (int) snapshot.readPrimitiveAt(instanceId, sizeOffset);
    }

    private void resolveOffsets(@NotNull final HeapSnapshot snapshot) {
        if (initialized) {
            return;
        }
        // Set before the lookup, so a failed lookup is not retried on later calls.
        initialized = true;
        final int entryId = snapshot.findLinkedListEntryClass();
        if (entryId == 0) {
            return;
        }
        final ClassInfo entryClass = snapshot.getClassInfo(entryId);
        nextOffset = entryClass.indexOfInstanceField("next");
        itemOffset = entryClass.indexOfInstanceFieldAny("item", "element", "data");
    }

    @NotNull
    @Override
    public final IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        if (RecordArray.isEmpty(snapshot, instanceId)) {
            return emptyRecords;
        }
        resolveOffsets(snapshot);
        // Both node offsets are required: next to step along the chain, item to read each element.
        if (itemOffset < 0 || nextOffset < 0) {
            return emptyRecords;
        }
        final int firstId;
        // for header-based (circular) lists the walk stops when it comes back to the header
        final int endId;
        if (firstOffset >= 0) {
            firstId = snapshot.referenceAt(instanceId, firstOffset + 1);
            // With endId 0 the walk ends only at a null next reference.
            endId = 0;
        } else if (headerOffset >= 0) {
            endId = snapshot.referenceAt(instanceId, headerOffset + 1);
            if (endId == 0) {
                return emptyRecords;
            }
            // The header is a sentinel node whose successor is the first element. Example: header
            // H -> A -> B -> H yields A, then B, and stops when the cursor comes back to H.
            firstId = snapshot.referenceAt(endId, nextOffset + 1);
        } else {
            return emptyRecords;
        }
        if (firstId == 0) {
            return emptyRecords;
        }
        return new IntMarkSet() {

            int cursor = -1;

            @Override
            public boolean moveNext() {
                // The first call lands on firstId and later calls follow next. Once cursor is 0 it
                // stays 0, so moveNext keeps returning false.
                if (cursor == -1) {
                    cursor = firstId;
                } else if (cursor != 0) {
                    cursor = snapshot.referenceAt(cursor, nextOffset + 1);
                }
                if (cursor == endId) {
                    cursor = 0;
                }
                return cursor != 0;
            }

            @Override
            public int currentId() {
                // Returns the node's element reference, not the node id.
                return snapshot.referenceAt(cursor, itemOffset + 1);
            }
        };
    }
}
