/*
 * Turns the type name "root" into a RootEvent and "alias" into an AliasEvent, with null for other
 * names. registerAttributeTypes pairs five attribute names with classes.
 */
package com.alvero.youmonitor.model;

import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.attributes.CommandLine;
import com.alvero.youmonitor.attributes.StackTrace;
import com.alvero.youmonitor.events.AliasEvent;
import com.alvero.youmonitor.events.RootEvent;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads builds and aliases, and the objects a run is described with: "root", "alias".
 */
public final class CoreEventParserType implements EventParserType<LogEvent> {
  @Nullable
  @Override
  public LogEvent createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time) {
    switch (eventType) {
      case "root":
        return new RootEvent(eventType, time, attributes);
      case "alias":
        return new AliasEvent(eventType, time, attributes);
      default:
        return null;
    }
  }

  /**
   * Each accept call pairs one attribute name with a class; ProcessInfo and JavaInfo name their
   * fields with Gson SerializedName.
   */
  @Override
  public void registerAttributeTypes(@NotNull BiConsumer<String, Class<?>> registry) {
    registry.accept("process", ProcessInfo.class);
    registry.accept("system", SystemInfo.class);
    registry.accept("java", JavaInfo.class);
    registry.accept("cmd", CommandLine.class);
    registry.accept("stack", StackTrace.class);
  }
}
