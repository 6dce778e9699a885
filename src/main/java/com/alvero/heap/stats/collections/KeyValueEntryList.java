/*
 * Treats a single entry-like object as a key-value sequence of one element. The constructor finds
 * the key field and a value field by name. entries() returns a cursor that visits only the
 * instance itself and reads its key and value references. sizeOf returns 0 for every instance.
 */
package com.alvero.heap.stats.collections;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public final class KeyValueEntryList extends EntryRecordList {

    int keyOffset = -1;

    int valueOffset = -1;

    /**
     * The value field may be named value or val; indexOfInstanceFieldAny takes the candidate
     * names.
     */
    public KeyValueEntryList(@NotNull final ClassInfo my) {
        this(my, "key", "value", "val");
    }

    KeyValueEntryList(@NotNull final ClassInfo my, @NotNull final String keyMember, @NotNull final String... valueMembers) {
        keyOffset = my.indexOfInstanceField(keyMember);
        valueOffset = my.indexOfInstanceFieldAny(valueMembers);
    }

    @Override
    public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return 0;
    }

    @NotNull
    @Override
    public final KeyValueIterator entries(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        // Without both fields no key or value could be read, so no entry is produced.
        if (keyOffset < 0 || valueOffset < 0) {
            return emptyEntries;
        }
        // the instance itself is the only entry
        return new KeyValueCursor() {
            // -1 means not started; the first advance moves to instanceId, and every later call
            // returns false because current is no longer -1.
            int current = -1;

            @Override
            public boolean advance() {
                if (current == -1) {
                    current = instanceId;
                    // An instance id of 0 produces no entry at all.
                    return current != 0;
                }
                return false;
            }

            @Override
            public int currentId() {
                return current;
            }

            @Override
            public int getKey() {
                return snapshot.referenceAt(current, keyOffset + 1);
            }

            @Override
            public int getValue() {
                return snapshot.referenceAt(current, valueOffset + 1);
            }
        };
    }

    @NotNull
    @Override
    public IntMarkSet records(@NotNull final HeapSnapshot snapshot, final int instanceId) {
        return entries(snapshot, instanceId);
    }
}
