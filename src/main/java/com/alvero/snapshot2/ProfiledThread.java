/*
 * Profiling record for one thread. Six IntLongMaps, each created with capacity 256, hold per-key
 * time values, and the monitor map is created only on the first add or set. CPU and wait figures,
 * the idle state, the name and the group name are all read from the owning SnapshotDatabase by
 * thread id or name index. equals and hashCode use only id, while compareTo orders by name
 * ignoring case. Two distinct threads with the same name therefore compare as 0 but are not equal.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IntSet;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfiledThread implements Comparable {

    public static final int VERSION = 1;

    public final int id;

    public int nameIndex;

    @NotNull
    public final IntLongMap cpuTimes;
    @NotNull
    public final IntLongMap waitTimes;

    @NotNull
    public final IntLongMap blockTimes;
    @NotNull
    public final IntLongMap allocTimes;
    @NotNull
    public final IntLongMap ioTimes;
    @NotNull
    public final IntLongMap ownTimes;

    public int maxDepth;

    public long startTime;

    /**
     * 0 while the thread runs.
     */
    public long endTime;

    public boolean sampled;
    @Nullable
    private IntLongMap monitorData;
    @NotNull
    private final SnapshotDatabase myDb;

    public ProfiledThread(@NotNull SnapshotDatabase myDb, int threadId) {
        this.cpuTimes = new IntLongMap(256);
        this.waitTimes = new IntLongMap(256);
        this.blockTimes = new IntLongMap(256);
        this.allocTimes = new IntLongMap(256);
        this.ioTimes = new IntLongMap(256);
        this.ownTimes = new IntLongMap(256);
        this.myDb = myDb;
        this.id = threadId;

    }

    /**
     * @return time in ms, or <code>-1</code> when it is not available
     */
    public long getCpuMs() {
        // Returns -1 unless db.hasInstanceSizes() is true. Otherwise it divides the cpuTimes entry
        // for this id by 1,000,000 and truncates, so 2,500,000 becomes 2.
        if (myDb.hasInstanceSizes()) {
            long cpuTimeForThread = myDb.cpuTimes.get(id);
            return cpuTimeForThread != 0L ? cpuTimeForThread / 1000000L : 0L;
        }
        return -1L;
    }

    /**
     * @return time in ms, or <code>-1</code> when it is not available
     */
    public long getWaitMs() {
        // Gated by hasAllocationTime and read from cpuCounts. It uses the same truncating division
        // as getCpuMs, so 999,999 becomes 0.
        if (myDb.hasAllocationTime()) {
            long wallTime = myDb.cpuCounts.get(id);
            return wallTime != 0L ? wallTime / 1000000L : 0L;
        }
        return -1L;
    }

    public boolean isIdle() {
        // When the database reports allocation time, a zero cpuCounts entry means idle. Otherwise
        // the answer is whether db.roots contains this thread id.
        if (myDb.hasAllocationTime()) {
            return myDb.cpuCounts.get(id) == 0L;
        }
        return myDb.roots.contains(id);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Defines alphabetical ordering based on a thread name.
     */
    public final int compareByName(@NotNull ProfiledThread another) {
        return getName().compareToIgnoreCase(another.getName());
    }

    @NotNull
    public final String getName() {
        return myDb.getThreadName(id);
    }

    @NotNull
    public String getGroupName() {
        return StringUtils.nullToEmpty(myDb.getString(nameIndex));
    }

    public static boolean isInternalThread(@NotNull String threadName) {
        // A prefix match on the first name and an exact match on the second; both are
        // case-sensitive.
        return threadName.startsWith("YJPAgent-") || threadName.equals("YJP-Process-Exit-Listener");
    }

    public long getMonitorValue(int monId) {
        // Returns 0 for any monitor until a value has been added or set, including while the map
        // has not been created.
        return monitorData == null ? 0L : monitorData.get(monId);
    }

    public void addMonitorValue(int monId, long value) {
        if (monitorData == null) {
            monitorData = new IntLongMap(256);
        }
        // Calls add on the map, not put, unlike setMonitorValue.
        monitorData.add(monId, value);
    }

    public void setMonitorValue(int monId, long value) {
        if (monitorData == null) {
            monitorData = new IntLongMap(256);
        }
        monitorData.put(monId, value);
    }

    public void clearMonitorData() {
        // Empties the map but keeps it allocated. A thread that was never written to keeps the map
        // null.
        if (monitorData != null) {
            monitorData.clear();
        }
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the thread id alone, which matches hashCode.
        if (this != obj) {
            return obj instanceof ProfiledThread && ((ProfiledThread) obj).id == id;
        }
        return true;
    }

    @Override
    public String toString() {
        return "YThread{" + getName() + "}";
    }

    @Override
    public int compareTo(@NotNull Object o) {
        // Because the raw Comparable is implemented, an argument that is not a ProfiledThread
        // throws ClassCastException.
        return compareByName((ProfiledThread) o);
    }
}
