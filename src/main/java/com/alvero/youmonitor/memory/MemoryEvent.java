/*
 * An event whose value is the "used" attribute read as a long, 0 by default; KIND ties the class
 * to MetricKind.MEMORY.
 */
package com.alvero.youmonitor.memory;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * Memory in use, in bytes, as measured during the event.
 */
public class MemoryEvent extends LogEvent {
  public MemoryEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public static final MetricKind KIND = MetricKind.MEMORY;

  public long getValue() {
    return attributes.getLongOrDefault("used", 0);
  }
}
