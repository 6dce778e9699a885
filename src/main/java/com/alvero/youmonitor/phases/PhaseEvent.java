package com.alvero.youmonitor.phases;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;

/**
 * A phase of the build, such as compiling or testing.
 */
public class PhaseEvent extends LogEvent {
  public PhaseEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public final String myName = attributes.getStringOrDefault("name", "");
}
