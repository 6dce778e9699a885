/*
 * Supplies a per-frame monitor contention count to the back-traces view. loadValues rebuilds a map
 * from each entry's frame index to its count, and getCount reads from that map, so loadValues must
 * run for the current selection first. The default value is the collector's total count.
 */
package com.alvero.monitor2;

import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.collections.primitive.IntLongMap;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

final class CountMetric extends AsIsMetric {
  private final MonitorCollector monitorData;
  private final IntLongMap countValues;

  public CountMetric(@NotNull MonitorCollector data) {
    super();
    monitorData = data;
    countValues = new IntLongMap(1024);
  }

  public void loadValues(ArrayList<MonitorEntry> monitors) {
    // Clearing first drops counts from the previous selection. Two entries with the same frame
    // index keep only the later count.
    countValues.clear();
    for (MonitorEntry entry : monitors) {
      countValues.put(entry.frame.getIndex(), entry.myCount);
    }
  }

  @Override
  public long getCount(int index) {
    return countValues.get(index);
  }

  @Override
  public long computeFor(ProfiledThread thread, int methodIndex) {
    throw new UnsupportedOperationException();
  }

  @Override
  @NotNull
  public String getName() {
    return "Count";
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Monitor contention count";
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  @Override
  public long getDefaultValue() {
    return monitorData.getTotalCount();
  }
}
