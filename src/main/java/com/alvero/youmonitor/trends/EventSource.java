package com.alvero.youmonitor.trends;

import com.alvero.youmonitor.repository.RepositoryView;

import org.jetbrains.annotations.NotNull;

/**
 * Where the repository views that are open are known.
 */
public interface EventSource {
  void viewStarted(@NotNull RepositoryView view);

  void viewEnded(@NotNull RepositoryView view);
}
