package com.alvero.youmonitor.timing;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A test whose duration is tracked from build to build.
 */
public class TimedTestEvent extends LogEvent {
  public TimedTestEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public static final MetricKind KIND = MetricKind.TEST_TIME;
}
