/*
 * Event subclass that adds nothing to LogEvent; its constructor passes type, time and attributes
 * straight to the superclass.
 */
package com.alvero.youmonitor.error;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * An error logged by the build.
 */
public class ErrorEvent extends LogEvent {
  public ErrorEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }
}
