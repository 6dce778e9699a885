/*
 * Turns the type name "query" into a QueryEvent with the given time and attributes; every other
 * name, matched case-sensitively, gives null.
 */
package com.alvero.youmonitor.eta;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.timing.QueryEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads database queries: "query".
 */
public final class EtaEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    switch (eventType) {
      case "query":
        return new QueryEvent(eventType, time, attributes);
      // Null marks a name this parser does not turn into an event.
      default:
        return null;
    }
  }
}
