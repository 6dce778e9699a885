/*
 * Maps the event types "test" and "timedTest" to TestEvent and TimedTestEvent and returns null for
 * any other type, as the interface asks for types a parser does not handle. It also registers the
 * "failure" attribute to be read as an ErrorInfo.
 */
package com.alvero.youmonitor.alpha;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.attributes.ErrorInfo;
import com.alvero.youmonitor.tests.TestEvent;
import com.alvero.youmonitor.timing.TimedTestEvent;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads tests and timed tests: "test", "timedTest".
 */
public final class AlphaEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    switch (eventType) {
      case "test":
        // The event type string is passed on, so the event keeps the type name it was logged with.
        return new TestEvent(eventType, time, attributes);
      case "timedTest":
        return new TimedTestEvent(eventType, time, attributes);
      default:
        return null;
    }
  }

  @Override
  public void registerAttributeTypes(@NotNull BiConsumer<String, Class<?>> registry) {
    // This lets LogEvent.addEndAttributes fetch a test's failure as an ErrorInfo object.
    registry.accept("failure", ErrorInfo.class);
  }
}
