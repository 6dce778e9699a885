/*
 * Stores per-row forward, back and weak references plus a reference count in four parallel int
 * arrays indexed by row. References are kept shifted by one, so -1 is stored as 0, while counts
 * are stored as given. The highest row index written is tracked for getMaxIndex.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntArray;

/**
 * References index.
 * Reference values are stored shifted by one.
 */
public class ReferenceIndex {

    final IntArray forwardRefs;
    final IntArray backRefs;
    final IntArray weakRefs;

    final IntArray refCounts;

    private int maxIndex;

    public ReferenceIndex(int size) {
        this.forwardRefs = new IntArray(size);
        this.backRefs = new IntArray(size);
        this.weakRefs = new IntArray(size);

        this.refCounts = new IntArray(size);
    }

    public void addRecord(int rowIdx, int forwardRef, int refCount, int backRef, int weakRef) {
        // addRecord raises maxIndex directly, while the single-field setters get the same effect
        // through ensureCapacity.
        maxIndex = Math.max(maxIndex, rowIdx);
        forwardRefs.set(rowIdx, forwardRef + 0x1);
        backRefs.set(rowIdx, backRef + 0x1);
        weakRefs.set(rowIdx, weakRef + 0x1);

        refCounts.set(rowIdx, refCount);
    }

    public void ensureCapacity(int rowIdx) {
        maxIndex = Math.max(maxIndex, rowIdx);
        forwardRefs.ensureCapacity(rowIdx);
    }

    public int size() {
        return forwardRefs.size();
    }

    public int getForwardRef(int rowIdx) {
        // Undoes the +1 shift, so a stored 0 reads as -1.
        return forwardRefs.get(rowIdx) - 0x1;
    }

    public void addForwardRef(int rowIdx, int value) {
        ensureCapacity(rowIdx);
        forwardRefs.set(rowIdx, value + 0x1);
    }

    public int getBackRef(int rowIdx) {
        return backRefs.get(rowIdx) - 0x1;
    }

    public void addBackRef(int rowIdx, int value) {
        ensureCapacity(rowIdx);
        backRefs.set(rowIdx, value + 0x1);
    }

    public int getWeakRef(int rowIdx) {
        return weakRefs.get(rowIdx) - 0x1;
    }

    public void addWeakRef(int rowIdx, int value) {
        ensureCapacity(rowIdx);
        weakRefs.set(rowIdx, value + 0x1);
    }

    public int getRefCount(int rowIdx) {
        return refCounts.get(rowIdx);
    }

    public void setRefCount(int rowIdx, int value) {
        ensureCapacity(rowIdx);
        refCounts.set(rowIdx, value);
    }

    public void clear() {
        maxIndex = 0;
        forwardRefs.clear();
        backRefs.clear();
        weakRefs.clear();

        refCounts.clear();
    }

    public int getMaxIndex(){
        // Returns the count of rows from 0 to the highest written index: writing rows 0 and 7
        // gives 8, and after clear it gives 1.
        return maxIndex + 1;
    }

}
