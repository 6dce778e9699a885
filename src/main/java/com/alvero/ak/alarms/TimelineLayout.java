/*
 * Lays out visible events for a timeline. For each object that passes the filter f and the color
 * policy's visibility mask, it widens the time range and attaches the event's row under a parent
 * row in a RowModel. Parents are found per primary value, used as a thread index, with a stack of
 * events that have not yet ended. getRow then returns the children recorded for a row, and
 * getMinTime and getMaxTime return the time range.
 */
package com.alvero.ak.alarms;

import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.RowModel;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimelineLayout {

  private final RowModel rows;

  private long minTime;
  /**
   * Starts at 0 and only grows, taking the largest end time seen.
   */
  private long maxTime;

  private static class Entry {
    final int myRow;
    final long time;

    Entry(int myRow, long time) {
      this.myRow = myRow;
      this.time = time;
    }
  }

  public TimelineLayout(@NotNull SnapshotDatabase database, @NotNull ColorPolicy filter, @Nullable AbstractObjectFilter f) {
    // -1 means unset; minTime becomes the start of the first visible event processed and is not
    // compared with later ones.
    minTime = -1L;
    // For each thread index, a stack of events that can still contain later ones, with their end
    // times.
    IntKeyedMap<ArrayList<Entry>> time2row = new IntKeyedMap<ArrayList<Entry>>();
    rows = new RowModel();

    boolean[] masks = filter.getVisibilityMask();

    IndexMap indices = database.rowIndex;
    int[] filteredRows = AbstractObjectFilter.getIndices(database, f);
    for (int objectIndex : filteredRows) {
      int row = indices.get(objectIndex);
      EventTable eventTable = database.getTableOrFail(row);

      if (!masks[eventTable.myIndex]) {
        continue;
      }

      long start = eventTable.getStartTime(row);
      long end = eventTable.getEndTimeOrStart(row);
      if (minTime == -1L) {
        minTime = start;
      }
      maxTime = Math.max(maxTime, end);

      int threadIndex = eventTable.getPrimaryValue(row);
      ArrayList<Entry> list = time2row.get(threadIndex);
      if (list == null) {
        list = new ArrayList<Entry>();
        time2row.put(threadIndex, list);
      }

      // the nearest still-open event of the same thread becomes the parent
      int parentRow = 0;
      // Example: with entries ending at 100 and then at 50 on the stack, an event starting at 60
      // pops the 50 entry and becomes a child of the 100 row; one starting at 120 empties the
      // stack and gets parent 0.
      while (!list.isEmpty()) {
        int last = list.size() - 1;
        Entry entry = list.get(last);
        if (start < entry.time) {
          parentRow = entry.myRow;
          break;
        } else {
          list.remove(last);
        }
      }

      rows.add(parentRow, row);

      // Only events with an end column and a nonzero duration are pushed, so only they can become
      // parents.
      if (eventTable.hasEndColumn() && !eventTable.hasZeroDuration(row)) {
        list.add(new Entry(row, end));
      }

    }
  }

  @NotNull
  public IntList getRow(int row) {
    IntList result = rows.get(row);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public long getMinTime() {
    return minTime;
  }

  public long getMaxTime() {
    return maxTime;
  }
}
