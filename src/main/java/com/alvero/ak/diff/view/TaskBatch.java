package com.alvero.ak.diff.view;

import com.alvero.util.WrappedException;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * A set of pending tasks that can be awaited as a batch.
 */
public class TaskBatch {
  /**
   * Removes the tasks that have completed.
   *
   * @return the number of removed tasks.
   */
  public int pruneDone() {
    int done = 0;
    for (int i = 0; i < futures.size(); i++ ) {
      if (futures.get(i).isDone()) {
        done++;
        // Removing at i shifts later futures left, so i is stepped back to test the one that moved
        // into its place.
        futures.remove(i);
        i--;
      }
    }
    return done;
  }

  public int pendingCount() {
    return futures.size();
  }

  public void submit(@NotNull Runnable task) {
    // Runs on ParallelExecutor's shared pool alongside its tasks.
    futures.add(ParallelExecutor.pool.submit(task));
  }

  public void awaitAll() {
    for (final Future<?> future : futures) {
      try {
        future.get();
      } catch (final Exception e) {
        // A failure stops the wait and leaves the list uncleared.
        throw new WrappedException(e);
      }
    }
    futures.clear();
  }

  final ArrayList<Future<?>> futures = new ArrayList<Future<?>>();
}
