/*
 * Loads exception records from the snapshot's exception table and answers count queries for a
 * (method, class) pair. It can optionally hide records whose throw and catch frame tops are both
 * set in the source's included marks. loadRecords or setRecords fill the record list and the
 * total. getRecordsFor filters that list per key, and getCount folds the filtered records into a
 * map from throw frame to count, with slot 0 holding their sum.
 */
package com.alvero.exceptions;

import com.alvero.heap.stats.ClassKey;
import com.alvero.obfuscator.ClassRef;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.RowCounts;
import com.alvero.util.Logger2.Log;
import com.alvero.util.RecordEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Holds exception records loaded from a SnapshotDatabase. Caches record lists and per-frame counts per
 * (method, class) key. A null method or class in a key matches any value.
 */
public final class ExceptionStore {

    private final ArrayList<ExceptionRecord> records;

    /**
     * Count caches are split by the hideTrivial flag and cleared whenever the source's state id
     * changes. The record cache is cleared only by loadRecords and setRecords.
     */
    private final HashMap<StoreKey, ArrayList<ExceptionRecord>> recordsCache;
    private final HashMap<StoreKey, IntLongMap> countsWithFilter;
    private final HashMap<StoreKey, IntLongMap> countsWithoutFilter;

    @NotNull
    private final SnapshotDatabase myDb;

    /**
     * Sum of myCount over the loaded records. ensureLoaded reads 0 as "not loaded", so a snapshot
     * whose records sum to 0 is reloaded on every ensureLoaded call.
     */
    private long totalCount;
    /**
     * Starts at 0, so the first getCount call resets the already empty count caches only when the
     * source's mod count is non-zero.
     */
    private int lastStateId;

    public ExceptionStore(@NotNull SnapshotDatabase db) {

        if (db == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        records = new ArrayList();

        recordsCache = new HashMap();
        countsWithFilter = new HashMap();
        countsWithoutFilter = new HashMap();

        myDb = db;
    }

    public void loadRecords() {

        SnapshotDatabase profileDb = myDb;

        // Clearing the records and both kinds of cache before reloading keeps cached lists from
        // holding records of a previous load.
        this.records.clear();


        this.recordsCache.clear();


        this.clearCaches();
        this.totalCount = 0;

        // A frame index at or above this count is out of range, and its record is skipped with an
        // error log.
        int sizeFrame = profileDb.getFrameCount();

        for (RecordEntry recordEntry : profileDb.exceptions) {
            RowCounts entry = (RowCounts) recordEntry.getValue();

            // The generic RowCounts fields are reused: classCount holds the method id, totalCount
            // the string id of the exception class name, instanceCount and arrayCount the throw
            // and catch frames, and myCount the occurrence count.
            int methodId = entry.classCount;
            int exceptionClassStringId = entry.totalCount;
            int throwFrame = entry.instanceCount;
            int catchFrame = entry.arrayCount;
            long count = entry.myCount;
            // Skip records without a throw frame
            if (throwFrame == 0) {
                continue;
            }
            // Skip broken records
            if (throwFrame >= sizeFrame) {
                Log.error("throwFrame = " + throwFrame + " frameCount = " + sizeFrame);
                continue;
            }
            // A catch frame of 0 is accepted, and only out-of-range catch frames are rejected.
            if (catchFrame >= sizeFrame) {
                Log.error("catchFrame = " + catchFrame + " frameCount = " + sizeFrame);
                continue;
            }
            // String id 0 is rejected before any string lookup is made.
            if (exceptionClassStringId == 0) {
                Log.error("exceptionClassName 0");
                continue;
            }
            String exceptionClassName = profileDb.getString(exceptionClassStringId);
            if (exceptionClassName == null) {
                Log.error("exceptionClassName is null for " + exceptionClassStringId);
                continue;
            }
            ProfiledThread method = profileDb.getThreadOrDefault(methodId);
            ExceptionRecord record = new ExceptionRecord(
                    method,
                    new CallFrame(throwFrame),
                    new CallFrame(catchFrame),
                    new ClassRef(profileDb, exceptionClassName),
                    count);

            // Only records that pass every check reach the list and the total.
            records.add(record);

            totalCount += count;
        }
    }

    public void ensureLoaded() {
        // Loading happens only while the total is 0, whereas calling loadRecords directly always
        // reloads.
        if (this.totalCount == 0L) {
            this.loadRecords();
        }
    }

    private void clearCaches() {

        this.countsWithFilter.clear();
        this.countsWithoutFilter.clear();
    }

    public ArrayList<ExceptionRecord> getRecords() {

        return this.records;
    }

    /**
     * Without hideTrivial this returns the cached list itself, so callers must not modify it. With
     * hideTrivial it returns a fresh list that leaves out ignored records.
     */
    public ArrayList<ExceptionRecord> getFilteredRecords(ProfiledThread method, ClassKey exceptionClass, boolean hideTrivial) {

        ArrayList<ExceptionRecord> result = this.getRecordsFor(method, exceptionClass);
        if (!hideTrivial) {
            return result;
        } else {
            ArrayList<ExceptionRecord> newRecords = new ArrayList();

            for (ExceptionRecord record : result) {
                if (!this.isIgnored(record)) {
                    newRecords.add(record);
                }
            }

            return newRecords;
        }
    }

    public long getCount(ProfiledThread method, ClassKey exceptionClass, boolean hideTrivial, int frame) {

        // Passing null for both arguments gives a key that matches every record.
        StoreKey key = new StoreKey(method, exceptionClass);

        // The count maps depend on isIgnored, which reads marks from the same source. Comparing
        // the source's mod count with the last one seen drops those maps after a change, while the
        // record lists, which do not depend on marks, are kept.
        int stateId = this.myDb.getSource().getModCount();

        if (stateId != this.lastStateId) {
            this.clearCaches();
            this.lastStateId = stateId;
        }

        IntLongMap result = null;

        // Each flag has its own map, because the same key yields different counts with and without
        // ignored records.
        HashMap<StoreKey, IntLongMap> target = hideTrivial ? this.countsWithFilter : this.countsWithoutFilter;
        result = target.get(key);
        if (result == null) {
            result = new IntLongMap();
            target.put(key, result);

            ArrayList<ExceptionRecord> records = this.getRecordsFor(method, exceptionClass);

            for (ExceptionRecord record : records) {

                if (!hideTrivial || !this.isIgnored(record)) {
                    // Each record adds its count under its throw frame and again under 0, so slot
                    // 0 holds the sum. For example, records (frame 5, count 3) and (frame 9, count
                    // 2) give 5→3, 9→2 and 0→5.
                    result.add(record.throwFrame.getIndex(), record.myCount);
                    result.add(0, record.myCount);
                }
            }
        }

        return result.get(frame);
    }

    private ArrayList<ExceptionRecord> getRecordsFor(ProfiledThread method, ClassKey exceptionClass) {

        StoreKey key = new StoreKey(method, exceptionClass);
        ArrayList<ExceptionRecord> result = this.recordsCache.get(key);
        if (result == null) {
            result = new ArrayList();
            this.recordsCache.put(key, result);

            for (ExceptionRecord record : this.getRecords()) {

                // A null method or class in the query acts as a wildcard on that side.
                if ((method == null || record.getMethod().equals(method))
                        && (exceptionClass == null || record.exceptionClass.equals(exceptionClass))) {

                    result.add(record);
                }
            }
        }

        return result;
    }

    /**
     * A record counts as ignored only when both its throw and catch frames resolve to a non-zero
     * frame top and both tops are set in the source's included marks. A top of 0 on either side
     * means the record always counts.
     */
    private boolean isIgnored(@NotNull ExceptionRecord record) {

        if (record == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        int methodTop = this.myDb.getFrameTop(record.throwFrame.getIndex());
        int catchMethodTop = this.myDb.getFrameTop(record.catchFrame.getIndex());
        if (methodTop != 0 && catchMethodTop != 0) {

            ObjectKey ignored = this.myDb.getSource().getIncludedMarks(this.myDb);
            return ignored.isSet(methodTop) && ignored.isSet(catchMethodTop);
        } else {

            return false;
        }
    }

    /**
     * Returns the distinct classes with no fixed ordering. A null class carried by any record
     * appears as a single entry.
     */
    public static HashSet<ClassKey> collectClassValues(ArrayList<ExceptionRecord> records) {

        HashSet<ClassKey> result = new HashSet();

        for (ExceptionRecord record : records) {
            result.add(record.exceptionClass);
        }

        return result;
    }

    /**
     * Collects distinct ProfiledThreads by their equals and hashCode, in HashSet order.
     */
    public static HashSet<ProfiledThread> collectMethods(ArrayList<ExceptionRecord> records) {

        HashSet<ProfiledThread> result = new HashSet();

        for (ExceptionRecord record : records) {
            result.add(record.getMethod());
        }

        return result;
    }

    /**
     * Resets the records, caches and total the same way loadRecords does, but takes the given
     * records as they are, without the frame and class checks that loadRecords applies.
     */
    public void setRecords(ArrayList<ExceptionRecord> incomingRecords) {

        this.records.clear();
        this.recordsCache.clear();
        this.clearCaches();
        this.totalCount = 0L;

        for (ExceptionRecord ir : incomingRecords) {
            records.add(ir);

            this.totalCount += ir.myCount;
        }
    }

    public long getTotalCount() {

        return this.totalCount;
    }

    private static final class StoreKey {

        final ProfiledThread thread;

        final ClassKey classKey;

        public StoreKey(ProfiledThread method, ClassKey exceptionClass) {

            thread = method;
            classKey = exceptionClass;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (!(o instanceof StoreKey)) {
                return false;
            }
            StoreKey storeKey = (StoreKey) o;
            if (!Objects.equals(this.classKey, storeKey.classKey)) {
                return false;
            } else {
                if (!Objects.equals(this.thread, storeKey.thread)) {
                    return false;
                }
                return true;
            }
        }

        @Override
        public int hashCode() {
            // Combines both fields, with null hashing as 0, which is consistent with equals
            // comparing both fields through Objects.equals.
            return 29 * (this.thread != null ? this.thread.hashCode() : 0) + (this.classKey != null ? this.classKey.hashCode() : 0);
        }
    }
}
