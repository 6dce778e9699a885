package com.alvero.youmonitor.phases;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event counted against a build phase, named in its phase attribute.
 */
public class TrackedEvent extends LogEvent {
  public TrackedEvent(@NotNull String type, long time, @NotNull Attributes attributes) {
    super(type, time, attributes);
  }

  @NotNull
  public final String phaseName = attributes.getStringOrDefault("phase", "");

  /**
   * The nearest enclosing phase of that name, else the nearest enclosing phase.
   */
  @Nullable
  public LogEvent findPhase() {
    LogEvent nearest = null;
    for (LogEvent e = parent; e != null; e = e.parent) {
      if (e instanceof PhaseEvent) {
        if (((PhaseEvent) e).myName.equals(phaseName)) {
          return e;
        }
        if (nearest == null) {
          nearest = e;
        }
      }
    }
    return nearest;
  }
}
