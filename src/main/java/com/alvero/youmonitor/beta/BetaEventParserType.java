/*
 * Maps five event type names to test event objects and passes the type, time and attributes
 * through unchanged; any other name gives null.
 */
package com.alvero.youmonitor.beta;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.testing.AssumptionEvent;
import com.alvero.youmonitor.testing.TestCaseEvent;
import com.alvero.youmonitor.testing.TestStepEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads test cases, their steps and assumptions: "testCase", "testngMethod", "junitTest", "testStep", "assumption".
 */
public final class BetaEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    switch (eventType) {
      // These three names share one class, and the name passed in is kept as the event's type, so
      // a "junitTest" event stays distinct from a "testCase" one.
      case "testCase":
      case "testngMethod":
      case "junitTest":
        return new TestCaseEvent(eventType, time, attributes);
      case "testStep":
        return new TestStepEvent(eventType, time, attributes);
      case "assumption":
        return new AssumptionEvent(eventType, time, attributes);
      default:
        // An unknown type name is not an error here; it only yields no event.
        return null;
    }
  }
}
