package com.alvero.youmonitor.model;

import com.alvero.youmonitor.LogEvent;

/**
 * An event logged without a type; it only groups the events inside it.
 */
public final class UntypedEvent extends LogEvent {
  public UntypedEvent(long time) {
    super("", time, null);
  }
}
