/*
 * Represents one thread row in the states view. It pairs a TimelineIndex and a TelemetryModel
 * built from the same model slot, creates its details panel lazily, and uses matchesFilters to
 * decide whether the row is shown.
 */
package com.alvero.ak.ad.cache;

import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ThreadRow {

  @NotNull
  public final TimelineIndex threadState;
  @NotNull
  public final TelemetryModel info;

  @NotNull
  private final SessionComponent session;

  @Nullable
  private ThreadsPanel details;

  public boolean highlighted;

  ThreadRow(@NotNull SessionComponent session, @NotNull FilteredObjectSet model, final int slot) {
    this.session = session;
    threadState = new TimelineIndex(model, slot);
    info = new TelemetryModel(model, slot);
  }

  @NotNull
  public ThreadsPanel getDetails() {
    // The panel is built on the first call and reused afterwards, so every caller gets the same
    // instance.
    if (details == null) {
      details = new ThreadsPanel(session, info.session, this);
    }
    return details;
  }

  /**
   * A row that passes the column filter (or has none) is kept if it has real samples with CPU
   * data, or else if its timeline is non-empty and valid. Otherwise it is hidden.
   */
  public final boolean matchesFilters() {
    ThreadFilter cf = threadState.owner.getColumnFilter();
    if (cf != null) {
      if (!cf.isMatched(threadState.slot)) {
        return false;
      }
    }
    if (info.hasRealSamples() && info.hasCpuData()) {
      return true;
    }
    if (threadState.size() > 0 && threadState.isValid()) {
      return true;
    }
    return false;
  }

}
