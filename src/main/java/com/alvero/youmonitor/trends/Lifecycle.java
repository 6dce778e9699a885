/*
 * Makes sure viewStarted and viewEnded reach the source in pairs. start announces only when not
 * started and dispose only when started. Both methods are synchronized, so concurrent calls cannot
 * announce twice. Calling start after dispose announces the view again.
 */
package com.alvero.youmonitor.trends;

import com.alvero.youmonitor.repository.RepositoryView;

import org.jetbrains.annotations.NotNull;

/**
 * Announces a repository view to an event source from start until dispose.
 */
public final class Lifecycle {
  @NotNull
  private final RepositoryView view;
  @NotNull
  private final EventSource source;
  private boolean started;

  public Lifecycle(@NotNull RepositoryView view, @NotNull EventSource source) {
    this.view = view;
    this.source = source;
  }

  public synchronized void start() {
    if (!started) {
      started = true;
      source.viewStarted(view);
    }
  }

  public synchronized void dispose() {
    if (started) {
      started = false;
      source.viewEnded(view);
    }
  }
}
