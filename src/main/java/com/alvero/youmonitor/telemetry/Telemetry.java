package com.alvero.youmonitor.telemetry;

import com.alvero.youmonitor.attributes.Attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The telemetry of one log as read: the metrics the log defined ("teleDef") and its samples
 * ("tele"), each a set of values keyed by the metric's uid.
 */
public final class Telemetry {
  @NotNull
  private final LinkedHashMap<String, TelemetryMetric> definitions = new LinkedHashMap<>();
  @NotNull
  private final ArrayList<Long> sampleTimes = new ArrayList<>();
  @NotNull
  private final ArrayList<Map<String, Object>> sampleValues = new ArrayList<>();

  /**
   * A metric: uid is its key in the samples of this log, guid what it measures (as "cpu" or
   * "heap"), name its title; sampled values are multiplied by the ratio.
   */
  public void addDefinition(@NotNull String uid, @NotNull String guid, @NotNull String name, long ratio) {
    TelemetryMetric previous = definitions.get(uid);
    int column = previous != null ? previous.column : definitions.size();
    definitions.put(uid, new TelemetryMetric(name, guid, column, ratio));
  }

  public void addSample(long time, @NotNull Attributes attributes) {
    sampleTimes.add(time);
    sampleValues.add(new LinkedHashMap<>(attributes.asMap()));
  }

  @NotNull
  public List<TelemetryMetric> getMetrics() {
    return new ArrayList<>(definitions.values());
  }

  public boolean isEmpty() {
    return sampleTimes.isEmpty() || definitions.isEmpty();
  }

  /**
   * The samples with one column per metric, in the order of the definitions; a metric a sample
   * does not name keeps its previous value.
   */
  @NotNull
  public List<TelemetryRecord> getRecords() {
    ArrayList<TelemetryRecord> result = new ArrayList<>();
    long[] last = new long[definitions.size()];
    for (int i = 0; i < sampleTimes.size(); i++) {
      long[] values = last.clone();
      for (Map.Entry<String, Object> value : sampleValues.get(i).entrySet()) {
        TelemetryMetric metric = definitions.get(value.getKey());
        if (metric != null && value.getValue() instanceof Number) {
          values[metric.column] = ((Number) value.getValue()).longValue() * metric.ratio;
        }
      }
      last = values;
      result.add(new TelemetryRecord(sampleTimes.get(i), values));
    }
    return result;
  }
}
