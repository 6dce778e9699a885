/*
 * Turns the event type names read from a log into events: "call" becomes a CallEvent and "member"
 * a MemberEvent, each built with the given time and attributes.
 */
package com.alvero.youmonitor.epsilon;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.calls.CallEvent;
import com.alvero.youmonitor.members.MemberEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads calls of monitored methods and accesses to monitored members: "call", "member".
 */
public final class EpsilonEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    switch (eventType) {
      case "call":
        return new CallEvent(eventType, time, attributes);
      case "member":
        return new MemberEvent(eventType, time, attributes);
      // Any other name, including a different letter case such as "Call", gives null instead of an
      // exception.
      default:
        return null;
    }
  }
}
