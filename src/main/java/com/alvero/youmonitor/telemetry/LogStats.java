/*
 * Computes a metric's peak on demand by scanning that metric's column in every record of the
 * wrapped data. The result starts at 0, so empty data or only negative values give 0.
 */
package com.alvero.youmonitor.telemetry;

import org.jetbrains.annotations.NotNull;

/**
 * The peak of each metric of some telemetry data.
 */
public final class LogStats {
  @NotNull
  private final TelemetryData data;

  LogStats(@NotNull TelemetryData data) {
    this.data = data;
  }

  public long getMax(@NotNull TelemetryMetric metric) {
    long result = 0;
    for (int i = 0; i < data.size(); i++) {
      result = Math.max(result, data.getRecord(i).getColumnValue(metric.column));
    }
    return result;
  }
}
