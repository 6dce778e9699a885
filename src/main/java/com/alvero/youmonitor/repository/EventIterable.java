/*
 * Offers the events of a session that are instances of one class, already cast to it.
 */
package com.alvero.youmonitor.repository;

import com.alvero.youmonitor.LogEvent;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * The events of a session that are of one type.
 */
public final class EventIterable<T> implements Iterable<T> {
  @NotNull
  private final Session2 session;
  @NotNull
  private final Class<T> type;

  public EventIterable(@NotNull Session2 session, @NotNull Class<T> type) {
    this.session = session;
    this.type = type;
  }

  @NotNull
  @Override
  public Iterator<T> iterator() {
    // Each iterator streams session.getEvents() anew, so it sees the events the session holds at
    // that moment.
    return session.getEvents().stream().filter(type::isInstance).map(type::cast).iterator();
  }
}
