/*
 * Iterates a RecordArray of ThreadSnapshot from its start index up to, but not including, its end
 * index. It skips absent slots and snapshots whose value is at most minTime. hasNext moves the
 * cursor into place and must be called before nextSnapshot or nextIndex, which return the current
 * slot and then advance.
 */
package com.alvero.snapshot2;

import com.alvero.util.RecordArray;

import org.jetbrains.annotations.NotNull;

public final class SnapshotIterator implements IndexIterator {
    @NotNull
    private final RecordArray<ThreadSnapshot> records;
    private final int minTime;
    private int index;
    private final int limit;

    SnapshotIterator(@NotNull RecordArray<ThreadSnapshot> records, int minTime) {
        this.minTime = minTime;
        this.records = records;
        this.limit = this.records.getEndIndex();
        index = this.records.getStartIndex();
    }

    @Override
    public boolean hasNext() {
        for (; index < limit; index++) {
            ThreadSnapshot snapshot = records.getIfPresent(index);
            if (snapshot == null)
                continue;
            if (snapshot.value > minTime)
                return true;
        }
        return false;
    }

    @NotNull
    public ThreadSnapshot nextSnapshot() {
        return records.get(index++);
    }

    @Override
    public int nextIndex() {
        return index++;
    }
}
