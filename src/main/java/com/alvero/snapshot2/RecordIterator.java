/*
 * Walks an IndexedTable from index 0 to size minus 1, stopping at records whose value is greater
 * than minTime. hasNext moves index past absent slots and past records that are not newer, so it
 * must be called before nextRecord or nextIndex. Those methods return the current slot and then
 * step past it.
 */
package com.alvero.snapshot2;

import com.alvero.util.IndexedTable;

import org.jetbrains.annotations.NotNull;

public final class RecordIterator<R extends IntHolder> {

    private final int minTime;
    private int index;
    private final int lastIndex;
    private final IndexedTable<R> records;

    RecordIterator(IndexedTable<R> records, int minTime) {
        this.minTime = minTime;
        this.records = records;
        this.lastIndex = this.records.size() - 1;
        index = 0;
    }

    public boolean hasNext() {
        for (; index <= lastIndex; index++) {
            R snapshot = records.getIfPresent(index);
            if (snapshot == null)
                continue;
            if (snapshot.value > minTime)
                return true;
        }
        return false;
    }

    @NotNull
    public R nextRecord() {
        return records.get(index++);
    }

    public int nextIndex() {
        return index++;
    }
}
