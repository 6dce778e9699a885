/*
 * Holds one sample's time and its metric values by column. A column past the end of the array
 * reads as 0, so a record with fewer values still answers for every metric.
 */
package com.alvero.youmonitor.telemetry;

import org.jetbrains.annotations.NotNull;

/**
 * The values of all metrics at one time.
 */
public final class TelemetryRecord {
  public final long time;
  @NotNull
  private final long[] values;

  public TelemetryRecord(long time, @NotNull long[] values) {
    this.time = time;
    this.values = values;
  }

  public long getColumnValue(int column) {
    return column < values.length ? values[column] : 0;
  }
}
