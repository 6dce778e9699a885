/*
 * Nested view of a session's events, built in one pass: the constructor copies and sorts the
 * events by start time, then files each one under its parent in a map, or in roots if it has none.
 * Each list is filled in sorted order, so every level comes out ordered by start time with no
 * further sort. The getters copy the lists into new arrays on every call.
 */
package com.alvero.youmonitor.events;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.MetricKind;
import com.alvero.youmonitor.repository.Session2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Events under the events they happened in, each level in the order of start times.
 */
final class TimelineTreeStructure implements EventTreeStructure<LogEvent> {
  @NotNull
  private final ArrayList<LogEvent> roots = new ArrayList<>();
  @NotNull
  private final HashMap<LogEvent, ArrayList<LogEvent>> children = new HashMap<>();
  @NotNull
  private final MetricKind kind;

  TimelineTreeStructure(@NotNull Session2 session, @NotNull MetricKind kind) {
    this.kind = kind;
    List<? extends LogEvent> events = new ArrayList<>(session.getEvents());
    events.sort(Comparator.comparingLong(LogEvent::getStartTime));
    for (LogEvent event : events) {
      if (event.parent == null) {
        roots.add(event);
      }
      else {
        // A parent's list is created on its first child, so events without children have no map
        // entry.
        children.computeIfAbsent(event.parent, p -> new ArrayList<>()).add(event);
      }
    }
  }

  @NotNull
  @Override
  public LogEvent[] getRoots() {
    return roots.toArray(LogEvent.TYPE);
  }

  @NotNull
  @Override
  public LogEvent[] getChildren(@NotNull LogEvent parent) {
    ArrayList<LogEvent> result = children.get(parent);
    // A missing entry means no children and gives LogEvent.TYPE.
    return result != null ? result.toArray(LogEvent.TYPE) : LogEvent.TYPE;
  }

  @Override
  public String toString() {
    return "Timeline{" + kind + "}";
  }
}
