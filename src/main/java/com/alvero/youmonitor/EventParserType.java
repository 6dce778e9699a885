package com.alvero.youmonitor;

import com.alvero.youmonitor.attributes.Attributes;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the events of some event types of a log, and names the attributes of those events that
 * are read into objects.
 */
public interface EventParserType<E extends LogEvent> {
  /**
   * Null when the type is not one of this parser's.
   */
  @Nullable
  E createEvent(@NotNull String eventType, @NotNull Attributes attributes, long time);

  /**
   * Tells the registry which attribute names are read into which classes.
   */
  default void registerAttributeTypes(@NotNull BiConsumer<String, Class<?>> registry) {
  }
}
