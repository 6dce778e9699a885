package com.alvero.youmonitor.telemetry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The telemetry of one log, or of all logs of one machine, over a build.
 */
public final class LogDetails extends TelemetryData {
  private final int cpuCount;

  private LogDetails(@NotNull List<TelemetryMetric> metrics, @NotNull List<TelemetryRecord> records, long startTime, int cpuCount) {
    super(metrics, records, startTime);
    this.cpuCount = cpuCount;
  }

  public int getCpuCount() {
    return cpuCount;
  }

  @NotNull
  public LogStats getStats() {
    return new LogStats(this);
  }

  /**
   * Null when the log has no telemetry.
   */
  @Nullable
  public static LogDetails create(@NotNull Telemetry telemetry, long startTime, int cpuCount) {
    if (telemetry.isEmpty()) {
      return null;
    }
    return new LogDetails(telemetry.getMetrics(), telemetry.getRecords(), startTime, cpuCount);
  }

  /**
   * Metrics of the same guid are added up: at each sample time of any log, the latest value of
   * each log that has started and not yet ended by then.
   */
  @NotNull
  public static LogDetails aggregate(@NotNull List<LogDetails> details, long startTime, long endTime, int cpuCount) {
    LinkedHashMap<String, TelemetryMetric> metrics = new LinkedHashMap<>();
    for (LogDetails d : details) {
      for (TelemetryMetric m : d.getMetrics()) {
        if (!metrics.containsKey(m.guid)) {
          metrics.put(m.guid, new TelemetryMetric(m.name, m.guid, metrics.size(), 1));
        }
      }
    }
    TreeSet<Long> times = new TreeSet<>();
    for (LogDetails d : details) {
      for (int i = 0; i < d.size(); i++) {
        long time = d.getRecord(i).time;
        if (time >= startTime && time <= endTime) times.add(time);
      }
    }
    ArrayList<TelemetryRecord> records = new ArrayList<>();
    for (long time : times) {
      long[] values = new long[metrics.size()];
      for (LogDetails d : details) {
        if (d.size() == 0 || time < d.getRecord(0).time || time > d.getRecord(d.size() - 1).time) continue;
        TelemetryRecord record = d.getRecord(d.findIndex(time));
        for (TelemetryMetric m : d.getMetrics()) {
          values[metrics.get(m.guid).column] += record.getColumnValue(m.column);
        }
      }
      records.add(new TelemetryRecord(time, values));
    }
    return new LogDetails(new ArrayList<>(metrics.values()), records, startTime, cpuCount);
  }
}
