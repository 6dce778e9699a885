/*
 * Turns "project" and "module" events into ProjectEvent and ModuleEvent objects, passing the name,
 * time and attributes through unchanged.
 */
package com.alvero.youmonitor.delta;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.modules.ModuleEvent;
import com.alvero.youmonitor.modules.ProjectEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads projects and their module tasks: "project", "module".
 */
public final class DeltaEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    switch (eventType) {
      case "project":
        return new ProjectEvent(eventType, time, attributes);
      case "module":
        return new ModuleEvent(eventType, time, attributes);
      // Any other type name returns null instead of failing, so this parser produces no event for
      // it.
      default:
        return null;
    }
  }
}
