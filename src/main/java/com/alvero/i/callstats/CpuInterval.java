package com.alvero.i.callstats;

import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.callstats.OutputFormat;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Events of one table that ran in one frame of one thread, summed: their count, total and longest
 * wall time, the first start and the row of the longest event. duration is the total in ms,
 * totalTime the same in the call tree's time unit.
 */
public final class CpuInterval {
  @NotNull
  public final EventTable table;
  @NotNull
  public final String name;
  @NotNull
  public final ArrayList<Integer> entries = new ArrayList<>();
  public long startNanos = Long.MAX_VALUE;
  public long totalNanos;
  public long longestNanos = -1;
  public int rowIndex;
  public int eventCount;
  public long duration;
  public long totalTime;
  public long count;

  public CpuInterval(@NotNull EventTable table) {
    this.table = table;
    this.name = table.getFullName();
  }

  /**
   * Adds the event in the given row.
   */
  public void add(int row) {
    long start = table.getStartTime(row);
    long nanos = table.getDuration(row);
    entries.add(row);
    eventCount++;
    count = eventCount;
    startNanos = Math.min(startNanos, start);
    totalNanos += nanos;
    if (nanos > longestNanos) {
      longestNanos = nanos;
      rowIndex = row;
    }
    duration = totalNanos / 1000000;
    totalTime = totalNanos / 1000;
  }

  @NotNull
  public OutputFormat getFormat() {
    return new OutputFormat(table);
  }
}
