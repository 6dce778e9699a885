package com.alvero.youmonitor.tests;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A test; it failed when it ended with a failure.
 */
public class TestEvent extends LogEvent {
  public TestEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public static final MetricKind KIND = MetricKind.FAILURES;
}
