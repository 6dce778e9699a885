package com.alvero.youmonitor.events;

import org.jetbrains.annotations.NotNull;

/**
 * The shape of an event tree: which events are on top and which are under an event.
 */
public interface EventTreeStructure<T> {
  @NotNull
  T[] getRoots();

  @NotNull
  T[] getChildren(@NotNull T parent);
}
