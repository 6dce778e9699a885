/*
 * Maps an event type name to a new event that carries the given time and attributes, with one
 * event class for each of "memory", "cpu" and "io". Any other name yields null.
 */
package com.alvero.youmonitor.zeta;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.cpu.CpuEvent;
import com.alvero.youmonitor.io.IoEvent;
import com.alvero.youmonitor.memory.MemoryEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads memory, CPU and I/O measurements: "memory", "cpu", "io".
 */
public final class ZetaEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    switch (eventType) {
      case "memory":
        return new MemoryEvent(eventType, time, attributes);
      case "cpu":
        return new CpuEvent(eventType, time, attributes);
      case "io":
        return new IoEvent(eventType, time, attributes);
      // The match is exact and case-sensitive, so "CPU" or " cpu" also ends here.
      default:
        return null;
    }
  }
}
