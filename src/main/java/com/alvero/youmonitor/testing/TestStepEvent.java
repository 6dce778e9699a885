/*
 * A log event whose stepName is read from its "name" attribute when the object is built, after the
 * LogEvent constructor has run; stepName may be null.
 */
package com.alvero.youmonitor.testing;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A step of a test case.
 */
public class TestStepEvent extends LogEvent {
  public TestStepEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @Nullable
  public final String stepName = attributes.getOptionalString("name");
}
