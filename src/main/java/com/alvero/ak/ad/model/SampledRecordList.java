/*
 * Keeps a thinned index of a RecordSource: a list of record indices spaced at least minInterval
 * apart in record time, updated step by step by refresh. lastRecordCount remembers the source's
 * first index and lastIndex the last record already scanned, so each refresh trims samples that
 * fell off the front and scans only new records. Listeners get onReset when existing samples are
 * removed or discarded, and onChanged with the first changed sample position. modCount rises with
 * each onChanged. setMinInterval discards all samples and rebuilds them through refresh.
 */
package com.alvero.ak.ad.model;

import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.snapshot2.RecordSource;
import com.alvero.collections.primitive.IntList;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class SampledRecordList<RecordType> implements RecordColumn<RecordType> {
    @NotNull
    private final RecordSource<RecordType> records;

    @NotNull
    private final ArrayList<Listener<RecordType>> listeners = new ArrayList<>();

    private int modCount;
    
    private int lastRecordCount = -1;
    private int lastIndex = -1;
    
    @NotNull
    private final IntList sampleIndices = new IntList();
    private long minInterval = (RadioOption.DEFAULT.getInterval()) / 10;

    public SampledRecordList(@NotNull RecordSource<RecordType> records) {
        this.records = records;
    }
    
    public final int getModCount() {
        return modCount;
    }

    @Override
    @NotNull
    public RecordSource<RecordType> getRecords() {
        RecordSource result = records;
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }
    public final void refresh()
    {
        int oldRecordCount = lastRecordCount;
        int firstRecordIndex = records.getFirstIndex();
        // lastRecordCount holds the source's first index, not a count. A different value means
        // records were dropped from the front or the source was emptied.
        lastRecordCount = firstRecordIndex;
        boolean recordsChanged = oldRecordCount != firstRecordIndex;

        // -1 means the source is empty. Every sample is dropped once, and later refreshes stay
        // silent until the first index changes.
        if (firstRecordIndex == -1) {
            if (recordsChanged) {
                sampleIndices.clear();
                lastIndex = -1;
                
                notifyListenersReset();
                modCount++;
                notifyListenersChanged(-1);
            }
            else {
                MathUtil.noop();
            }
            return;
        }

        // Remove samples that precede the first available record
        boolean sampledRecordsChanged = false;
        if (recordsChanged) {
            int firstIndexToRemove = 0;
            // Samples are in ascending record order, so the leading ones below the first index are
            // counted and removed in one range.
            for (int i = 0, size = size(); i < size; i++) {
                if (getRecordIndex(i) < firstRecordIndex) {
                    firstIndexToRemove++;
                } else {
                    break;
                }
            }
            if (firstIndexToRemove > 0) {
                sampleIndices.removeRange(0, firstIndexToRemove);
                sampledRecordsChanged = true;
            }
        }

        // Add new records
        long minInterval = this.minInterval;

        int firstInsertedIndex = -1;

        // Resumes after the last scanned record but never before the source's first index. After a
        // reset lastIndex is -1, so scanning starts at the first index.
        int startRecordIndex = (lastIndex < 0) ? lastRecordCount : Math.max(lastRecordCount, lastIndex + 1);
        int endRecordIndex = records.getLastIndex();

        if (endRecordIndex < 0) {
            Assertions.fail();
        }
        int size = size();
        long lastAppendedTime = (size > 0) ? getTimestamp(size - 1) : 0;
        for (int i = startRecordIndex; i <= endRecordIndex; i++) {
            long time = records.getRecordTime(i);
            // Example with minInterval 100 and record times 0, 50, 120, 150, 230: the first record
            // is taken because the list is empty, then 120 and 230, since each is at least 100
            // after the last taken time.
            if (time - lastAppendedTime >= minInterval || sampleIndices.size() == 0) {
                if (i < 0) {
                    Assertions.fail();
                }
                sampleIndices.add(i);
                lastAppendedTime = time;
                if (firstInsertedIndex == -1) {
                    firstInsertedIndex = sampleIndices.size() - 1;
                }
            }
        }
        
        if (sampledRecordsChanged) {
            notifyListenersReset();
        }
        lastIndex = endRecordIndex;

        // A moved first index reports position 0, or -1 when no samples remain. Otherwise only the
        // first appended sample's position is reported, and nothing is sent when nothing was
        // added.
        if (recordsChanged) {
            modCount++;
            notifyListenersChanged((size() > 0) ? 0 : -1);
        } else if (firstInsertedIndex >= 0) {
            modCount++;
            notifyListenersChanged(firstInsertedIndex);
        } else {
            MathUtil.noop();
        }
    }

    @Override
    public final int size() {
        return sampleIndices.size();
    }

    @Override
    public final int getRecordIndex(int sampleIndex) {
        return sampleIndices.get(sampleIndex);
    }

    @Override
    public final long getTimestamp(int sampleIndex) {
        return records.getRecordTime(getRecordIndex(sampleIndex));
    }

    @Override
    public final void addListener(@NotNull Listener<RecordType> listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NotNull Listener<RecordType> listener) {
        if (!listeners.remove(listener)) {
            Assertions.fail();
        }
    }

    @Override
    public final long getMinInterval() {
        return minInterval;
    }

    @Override
    public final void setMinInterval(long newMinInterval) {
        // refresh runs even when the interval is unchanged, so this call also picks up new
        // records.
        boolean reset = minInterval != newMinInterval;
        minInterval = newMinInterval;
        if (reset) {
            sampleIndices.clear();
            lastRecordCount = -1;
            lastIndex = -1;
            notifyListenersReset();
        }
        refresh();
    }

    private void notifyListenersReset() {
        for (int i = 0, size = listeners.size(); i < size; i++) {
            listeners.get(i).onReset(this);
        } 
    }

    private void notifyListenersChanged(int firstSampleChangedIndex) {
        for (int i = 0, size = listeners.size(); i < size; i++) {
            listeners.get(i).onChanged(this, firstSampleChangedIndex);
        }
    }
}
