/*
 * Supplies per-frame monitor contention time to the back-traces view. loadValues rebuilds a map
 * from each entry's frame index to its time, and getCount reads from that map, so it must be
 * loaded for the current selection before use. Values use a ratio of 1000 with as-is formatting,
 * and the default value is the collector's profiling duration.
 */
package com.alvero.monitor2;

import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.ui.ColumnCalculator;
import com.alvero.collections.primitive.IntLongMap;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

final class TimeMetric extends Metric {
  private final MonitorCollector monitorData;
  private final IntLongMap timeValues;

  public TimeMetric(@NotNull MonitorCollector data) {
    super();
    monitorData = data;
    timeValues = new IntLongMap(1024);
  }

  public void loadValues(ArrayList<MonitorEntry> monitors) {
    // Clearing first drops times from the previous selection. Two entries with the same frame
    // index keep only the later time.
    timeValues.clear();
    for (MonitorEntry entry : monitors) {
      timeValues.put(entry.frame.getIndex(), entry.time);
    }
  }

  @Override
  public long getCount(int index) {
    return timeValues.get(index);
  }

  @Override
  public long computeFor(ProfiledThread thread, int methodIndex) {
    // Values come only from loadValues, so per-thread computation is not offered.
    throw new UnsupportedOperationException();
  }

  @Override
  public long getRatio() {
    return 1000L;
  }

  @Override
  @NotNull
  public String getName() {
    return "Time (ms)";
  }

  @Override
  @NotNull
  public ColumnCalculator.FormatMode getValueMode() {
    return ColumnCalculator.FormatMode.VALUE_AS_IS;
  }

  @Override
  @NotNull
  public String getDescription() {
    return "Monitor contention time";
  }

  @Override
  public boolean isStatic() {
    return true;
  }

  @Override
  public long getDefaultValue() {
    return monitorData.getProfilingDuration();
  }
}
