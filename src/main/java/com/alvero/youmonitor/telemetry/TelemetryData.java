/*
 * Holds a metrics list and records copied at construction and serves them to charts as a
 * RecordSource: index access, times relative to startTime, and a search by absolute time.
 * findIndex relies on the records being sorted by time. A display option and a time filter are
 * kept too; changing either calls onReset on every visitor registered through acceptStart and not
 * yet removed through acceptEnd.
 */
package com.alvero.youmonitor.telemetry;

import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.TimeUnit2;
import com.alvero.snapshot2.RecordSource;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Telemetry records in time order, as a chart reads them.
 */
public class TelemetryData implements RecordSource<TelemetryRecord> {
  @NotNull
  private final List<TelemetryMetric> metrics;
  @NotNull
  private final List<TelemetryRecord> records;
  private final long startTime;
  @NotNull
  private RadioOption options = RadioOption.DEFAULT;
  @NotNull
  private TimeUnit2 filter = TimeUnit2.UPTIME;
  @NotNull
  private final List<Visitor<TelemetryRecord>> visitors = new ArrayList<>();

  protected TelemetryData(@NotNull List<TelemetryMetric> metrics, @NotNull List<TelemetryRecord> records, long startTime) {
    // The lists are copied, so later changes to the caller's lists do not reach this data.
    this.metrics = new ArrayList<>(metrics);
    this.records = new ArrayList<>(records);
    this.startTime = startTime;
  }

  @NotNull
  public final List<TelemetryMetric> getMetrics() {
    return metrics;
  }

  /**
   * The metric of that name or guid.
   */
  @Nullable
  public final TelemetryMetric findMetric(@NotNull String filter) {
    for (TelemetryMetric metric : metrics) {
      if (metric.name.equals(filter) || metric.guid.equals(filter)) {
        return metric;
      }
    }
    return null;
  }

  /**
   * The last record at or before the time, 0 when all are later.
   */
  public final int findIndex(long time) {
    // Binary search that keeps the last index whose time is at or before the given time. With
    // times 10, 20, 30 and time 25: mid 1 (20 ≤ 25) gives result 1 and low 2; mid 2 (30 > 25)
    // gives high 1; the result is 1. Time 5, or an empty list, gives 0. The unsigned shift keeps
    // the midpoint right even if low + high overflows.
    int low = 0;
    int high = records.size() - 1;
    int result = 0;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      if (records.get(mid).time <= time) {
        result = mid;
        low = mid + 1;
      }
      else {
        high = mid - 1;
      }
    }
    return result;
  }

  public final int size() {
    return records.size();
  }

  @Override
  public final int getFirstIndex() {
    // -1 marks an empty source; getLastIndex is then -1 as well, so the index range is empty.
    return records.isEmpty() ? -1 : 0;
  }

  @Override
  public final int getLastIndex() {
    return records.size() - 1;
  }

  @NotNull
  @Override
  public final TelemetryRecord getRecord(int index) {
    return records.get(index);
  }

  /**
   * The time since the start, as charts read a record source's times.
   */
  @Override
  public final long getRecordTime(int index) {
    // For example, with startTime 1000 a record at 1500 reads as 500.
    return records.get(index).time - startTime;
  }

  @Override
  public final long getStartTime() {
    return startTime;
  }

  @Override
  public final long getUptimeMs() {
    // The last record's offset from the start; 0 without records.
    return records.isEmpty() ? 0 : records.get(records.size() - 1).time - startTime;
  }

  @NotNull
  @Override
  public final RadioOption getOptions() {
    return options;
  }

  @Override
  public final void setOptions(@NotNull RadioOption radioOption) {
    options = radioOption;
    fireReset();
  }

  @NotNull
  @Override
  public final TimeUnit2 getFilter() {
    return filter;
  }

  @Override
  public final void setFilter(@NotNull TimeUnit2 timeUnit) {
    filter = timeUnit;
    fireReset();
  }

  @Override
  public final void acceptStart(@NotNull Visitor<TelemetryRecord> visitor) {
    visitors.add(visitor);
  }

  @Override
  public final void acceptEnd(@NotNull Visitor<TelemetryRecord> visitor) {
    visitors.remove(visitor);
  }

  /**
   * The charts rebuild with the new scale or time display.
   */
  private void fireReset() {
    // Iterating over a copy lets a visitor register or remove itself during onReset without a
    // concurrent-modification failure.
    for (Visitor<TelemetryRecord> visitor : new ArrayList<>(visitors)) {
      visitor.onReset(this);
    }
  }
}
