package com.alvero.youmonitor.abort;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A build or test run that was aborted.
 */
public class AbortEvent extends LogEvent {
  public AbortEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }
}
