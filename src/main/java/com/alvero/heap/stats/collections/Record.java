/*
 * Pairs an open-hash key set with a parallel values array to produce key-value entries. Keys come
 * from an OpenHashSetRecordList iterator over the same instance. Each value is read from the
 * _values array at the slot index that iterator has just visited. hasKeys reports false even
 * though keys are produced.
 */
package com.alvero.heap.stats.collections;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class Record extends KeyedRecordList {

    private final int valuesOffset;

    /**
     * Shares this class's field offsets for the key table and the size.
     */
    private final OpenHashSetRecordList setList;

    public Record(@NotNull final ClassInfo relatedMyClass) {
        setList = new OpenHashSetRecordList(relatedMyClass);
        valuesOffset = relatedMyClass.indexOfInstanceField("_values");
    }

    @Override
    public boolean hasKeys() {
        return false;
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return setList.sizeOf(snapshot, instanceId);
    }

    @NotNull
    @Override
    public final KeyValueIterator entries(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        if (valuesOffset < 0) {
            return emptyEntries;
        }
        final int valuesId = snapshot.referenceAt(instanceId, valuesOffset + 1);
        if (valuesId == 0) {
            return emptyEntries;
        }
        final IntMarkSet keys = setList.records(snapshot, instanceId);
        // The slot index is only reachable through SetIterator, so any other result, such as the
        // empty set, gives no entries.
        if (!(keys instanceof OpenHashSetRecordList.SetIterator)) {
            return emptyEntries;
        }
        final OpenHashSetRecordList.SetIterator setIterator = (OpenHashSetRecordList.SetIterator) keys;
        // values are read by the key slot index, so both tables must be the same length
        if (setIterator.myIndex != snapshot.getArrayLength(valuesId, 0)) {
            return emptyEntries;
        }
        // acceptsValue is evaluated once; when it is false, every getValue returns 0.
        final boolean withValues = acceptsValue(snapshot, instanceId);
        return new KeyValueIterator() {

            @Override
            public boolean moveNext() {
                return setIterator.moveNext();
            }

            @Override
            public int currentId() {
                // Entries have no id of their own here, so currentId is always 0.
                return 0;
            }

            @Override
            public int getKey() {
                return setIterator.currentId();
            }

            @Override
            public int getValue() {
                // Example: if the set iterator last returned slot 5, getValue reads element 5 of
                // the values array.
                return withValues ? snapshot.referenceAt(valuesId, 1 + setIterator.myIndex) : 0;
            }
        };
    }

    @NotNull
    @Override
    public IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return entries(snapshot, instanceId);
    }
}
