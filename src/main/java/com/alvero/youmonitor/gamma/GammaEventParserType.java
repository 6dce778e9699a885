/*
 * Turns the type names "phase" and "tracked" into a PhaseEvent and a TrackedEvent, each built with
 * the given time and attributes.
 */
package com.alvero.youmonitor.gamma;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.phases.PhaseEvent;
import com.alvero.youmonitor.phases.TrackedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads build phases and the events tracked against them: "phase", "tracked".
 */
public final class GammaEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    switch (eventType) {
      case "phase":
        return new PhaseEvent(eventType, time, attributes);
      case "tracked":
        return new TrackedEvent(eventType, time, attributes);
      // Any other name, including a different letter case such as "Phase", gives null instead of
      // an exception.
      default:
        return null;
    }
  }
}
