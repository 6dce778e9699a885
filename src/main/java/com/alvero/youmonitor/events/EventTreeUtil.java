package com.alvero.youmonitor.events;

import com.alvero.youmonitor.LogEvent;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

final class EventTreeUtil {
  private EventTreeUtil() {
  }

  /**
   * An expanded event also keeps the events it happened in known.
   */
  static void collectKnownItems(@NotNull HashSet<Object> knownItems, @NotNull LogEvent event) {
    for (LogEvent e = event.parent; e != null; e = e.parent) {
      if (!knownItems.add(e)) {
        return;
      }
    }
  }
}
