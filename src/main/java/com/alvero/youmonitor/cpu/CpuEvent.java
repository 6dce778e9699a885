/*
 * Reads an event's CPU time from its "time" attribute, and the KIND constant tags these events as
 * CPU metrics.
 */
package com.alvero.youmonitor.cpu;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * CPU time, in milliseconds, the event took.
 */
public class CpuEvent extends LogEvent {
  public CpuEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public static final MetricKind KIND = MetricKind.CPU;

  public long getValue() {
    // A missing "time" gives 0; a value that is not a number throws LogFormatException from
    // getLong.
    return attributes.getLongOrDefault("time", 0);
  }
}
