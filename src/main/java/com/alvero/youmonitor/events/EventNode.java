package com.alvero.youmonitor.events;

/**
 * A row of an event tree: an event, or a group of events, with its time span.
 */
public interface EventNode {
  long getStartTime();

  long getDuration();
}
