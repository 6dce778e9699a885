package com.alvero.util;

import com.alvero.util.Logger2.Log;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

/**
 * Logs each distinct message once, and no more than a limited number of messages in all, so a
 * failure repeated on every poll does not flood the log.
 */
public final class IntMarkSet {
  private final int limit;
  private final @NotNull HashSet<String> marked = new HashSet<>();

  public IntMarkSet(int limit) {
    this.limit = limit;
  }

  /**
   * Returns whether the message was logged.
   */
  public synchronized boolean mark(@NotNull String message) {
    if (marked.size() >= limit || !marked.add(message)) return false;
    Log.warn(message);
    return true;
  }
}
