/*
 * Maps an event type string to the event class for it, passing the type, time and attributes
 * unchanged to that class's constructor; any other type gives null.
 */
package com.alvero.youmonitor.theta;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.abort.AbortEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.cancel.CancelEvent;
import com.alvero.youmonitor.drop.DropEvent;
import com.alvero.youmonitor.error.ErrorEvent;
import com.alvero.youmonitor.timeout.TimeoutEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads aborts, errors, timeouts, cancellations and drops: "abort", "error", "timeout", "cancel", "drop".
 */
public final class ThetaEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    // The match is exact and case-sensitive, so a type such as "Abort" falls to the default like
    // any unknown type.
    switch (eventType) {
      case "abort":
        return new AbortEvent(eventType, time, attributes);
      case "error":
        return new ErrorEvent(eventType, time, attributes);
      case "timeout":
        return new TimeoutEvent(eventType, time, attributes);
      case "cancel":
        return new CancelEvent(eventType, time, attributes);
      case "drop":
        return new DropEvent(eventType, time, attributes);
      default:
        return null;
    }
  }
}
