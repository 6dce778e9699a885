/*
 * Marks a cancelled step and adds no fields, so every value comes from the attributes passed to
 * LogEvent.
 */
package com.alvero.youmonitor.cancel;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A step the user cancelled.
 */
public class CancelEvent extends LogEvent {
  public CancelEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }
}
