/*
 * Keeps a list of Saveable objects and saves them on demand or once a minute on a single worker
 * thread. Adding, removing and saving share one lock, so the list never changes during a save
 * pass.
 */
package com.alvero.component;

import com.alvero.util.Assertions;
import com.alvero.util.concurrent.WorkerThreadFactory;
import com.alvero.util.Logger2.Log;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public final class SaveScheduler {
  private final @NotNull ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new WorkerThreadFactory());
  private final @NotNull ArrayList<Saveable> saveables = new ArrayList<>();

  public final synchronized void addSaveable(final @NotNull Saveable e) {
    if (saveables.contains(e)) {
      Assertions.fail();
    }

    saveables.add(e);
  }

  public final synchronized void removeSaveable(final @NotNull Saveable e) {
    if (!saveables.contains(e)) {
      Assertions.fail();
    }

    saveables.remove(e);
  }

  public final synchronized void saveAll() {
    // Walks from the last registered object to the first. Each failure, even an Error, is logged
    // and the pass continues.
    for (int n = saveables.size() - 1; n >= 0; n--) {
      Saveable e = saveables.get(n);

      try {
        e.save();
      } catch (Throwable ex) {
        Log.error(("Cannot save " + e), ex);
      }
    }
  }

  public final void startBackgroundSaving() {
    // The first run comes one minute after this call. Because saveAll catches everything, no
    // failure cancels the periodic task.
    executor.scheduleAtFixedRate(this::saveAll, 1, 1, TimeUnit.MINUTES);
    Log.info("Background saving has been started");
  }

  public final void stopBackgroundSaving() {
    // Stops further periodic runs and waits without limit for a pass already running; it does not
    // run a final save.
    executor.shutdown();

    try {
      executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      Log.warn("Interrupted while waiting for termination", e);
    }

    Log.info("Background saving has been stopped");
  }
}
