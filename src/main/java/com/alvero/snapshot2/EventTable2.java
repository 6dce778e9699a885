/*
 * Groups CPU intervals into lists keyed by a root value and a root id packed into one long. It
 * also counts how many intervals were added as roots and how many as children. add creates a list
 * the first time a key is used, get returns null for a key that was never added, and clear resets
 * the map and both counters together.
 */
package com.alvero.snapshot2;

import java.util.ArrayList;

import com.alvero.collections.primitive.EntryVisitor;
import com.alvero.collections.primitive.GroupedMap;
import com.alvero.i.callstats.CpuInterval;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EventTable2 {

    @NotNull
    private final GroupedMap<ArrayList<CpuInterval>> table = new GroupedMap<ArrayList<CpuInterval>>();

    /**
     * @param root 0 counts the interval as a child, any other value as a root
     */
    public void add(final int root, final int rootId, @NotNull CpuInterval cpuInterval) {
        // The key packs rootId and root through ByteUtils.composeLong, and get must build it the
        // same way to find the same list.
        long index = ByteUtils.composeLong(rootId, root);
        ArrayList<CpuInterval> intervals = table.get(index);
        if (intervals == null) {
            intervals = new ArrayList<CpuInterval>();
            table.put(index, intervals);
        }
        intervals.add(cpuInterval);

        if (root == 0) {
            // The counters count intervals, not keys, so three adds to one key raise a counter by
            // three.
            childCount++;
        } else {
            rootCount++;
        }
    }

    @Nullable
    public ArrayList<CpuInterval> get(final int root, final int rootId) {
        long index = ByteUtils.composeLong(rootId, root);
        return table.get(index);
    }

    /**
     * Within this class, only add and clear change these counters.
     */
    public int childCount = 0;
    public int rootCount = 0;


    public void clear() {
        if (!table.isEmpty()) {
            this.table.clear();
        }
        childCount = 0;
        rootCount = 0;
    }

    public boolean isEmpty() {
        return table.isEmpty();
    }

    /**
     * Marks on a fresh database cursor the low 32 bits of each key, which is the part the int cast
     * keeps. The high half is dropped.
     */
    @NotNull
    public ObjectKey collectMarks(@NotNull SnapshotDatabase db) {
        ObjectKey selection = db.getCursor();

        table.forEachKey(key -> {
            selection.mark((int) key);
            return true;
        });
        return selection;
    }

    public void forEachEntry(@NotNull EntryVisitor<ArrayList<CpuInterval>> visitor) {
        table.forEachEntry(visitor);
    }

}
