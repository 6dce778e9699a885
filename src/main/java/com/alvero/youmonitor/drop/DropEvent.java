package com.alvero.youmonitor.drop;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * Work the build dropped, such as a lost worker.
 */
public class DropEvent extends LogEvent {
  public DropEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }
}
