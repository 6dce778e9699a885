/*
 * Flat view of a session's events: the constructor copies them and sorts by duration, longest
 * first, as the roots, and getChildren gives at most the event's parent.
 */
package com.alvero.youmonitor.events;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.repository.Session2;

import java.util.ArrayList;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Every event on top, longest first; under an event is its back trace, the event it happened in.
 */
final class PlainListTreeStructure implements EventTreeStructure<LogEvent> {
  @NotNull
  private final LogEvent[] roots;
  @NotNull
  private final MetricKind kind;

  PlainListTreeStructure(@NotNull Session2 session, @NotNull MetricKind kind) {
    this.kind = kind;
    ArrayList<LogEvent> events = new ArrayList<>(session.getEvents());
    // The sort is stable, so equal durations keep their session order: durations 5, 9, 5 become 9,
    // 5, 5.
    events.sort(Comparator.comparingLong(LogEvent::getDuration).reversed());
    roots = events.toArray(LogEvent.TYPE);
  }

  @NotNull
  @Override
  public LogEvent[] getRoots() {
    return roots;
  }

  @NotNull
  @Override
  public LogEvent[] getChildren(@NotNull LogEvent event) {
    LogEvent parent = event.parent;
    // Expanding the parent again walks one more level up the back trace; an event without a parent
    // has no children.
    return parent != null ? new LogEvent[]{parent} : LogEvent.TYPE;
  }

  @Override
  public String toString() {
    return "PlainList{" + kind + "}";
  }
}
