package com.alvero.youmonitor.timeout;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A step that ran into its time limit.
 */
public class TimeoutEvent extends LogEvent {
  public TimeoutEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }
}
