/*
 * Tracks which repository views are currently open, as the EventSource that views report their
 * start and end to. Both callbacks lock the instance, so views may start and end on different
 * threads.
 */
package com.alvero.youmonitor.profiles;

import com.alvero.component.SaveScheduler;
import com.alvero.youmonitor.repository.RepositoryView;
import com.alvero.youmonitor.trends.EventSource;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The repository views open in the repositories area.
 */
public final class ProfileDb implements EventSource {
  @NotNull
  private final ArrayList<RepositoryView> views = new ArrayList<>();

  public ProfileDb(@NotNull File dataDir, @NotNull SaveScheduler saveScheduler) {
  }

  @Override
  public synchronized void viewStarted(@NotNull RepositoryView view) {
    // A view that starts twice is listed twice.
    views.add(view);
  }

  @Override
  public synchronized void viewEnded(@NotNull RepositoryView view) {
    // Removes one entry, matched by equals, and does nothing if the view is not listed.
    views.remove(view);
  }
}
