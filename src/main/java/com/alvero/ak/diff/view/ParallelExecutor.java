package com.alvero.ak.diff.view;

import com.alvero.NamedWorkerThread;
import com.alvero.util.Logger2;
import com.alvero.util.WrappedException;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * Runs tasks on a fixed pool of daemon threads shared by all instances
 * and collects the results of the tasks submitted through this instance.
 *
 * @param <T> type of result produced by one task.
 */
@SuppressWarnings("SameParameterValue")
public class ParallelExecutor<T> {
  /**
   * Fixed when the class loads and never below 1, since getCpuCount clamps the processor count.
   */
  public static final int poolSize = getCpuCount();

  private static int getCpuCount() {
    try {
      int cpuCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
      Logger2.Log.info("ParallelExecutor: pool size " + cpuCount);
      // The clamp keeps a zero count from reaching newFixedThreadPool, which rejects a thread
      // count below 1.
      return Math.max(cpuCount, 1);
    }
    catch (Throwable ignored) {
      return 4; // Fallback when the processor count cannot be obtained
    }
  }

  /**
   * Submits a task that produces no result of its own.
   *
   * @param runnable will be invoked on an arbitrary pool thread
   * @param result   the value reported for this task by {@link #collectResults()}
   */
  public void submitRunnable(@NotNull Runnable runnable,@NotNull T result) {
    // The pool's future yields the given result object once the runnable finishes without
    // throwing.
    futures.add(pool.submit(runnable, result));
  }

  /**
   * Submits a task whose result is reported by {@link #collectResults()}.
   *
   * @param callable     will be invoked on an arbitrary pool thread
   */
  public void submitCallable(@NotNull Callable<T> callable) {
    futures.add(pool.submit(callable));
  }

  /**
   * @return a list of task results in the submission order.
   * Blocks until all tasks submitted since the previous call to this method complete.
   */
  @NotNull
  public ArrayList<T> collectResults() {
    // Results follow submission order, not completion order, so a slow first task delays reading
    // the rest.
    final ArrayList<T> result = new ArrayList<T>();
    for (final Future<T> future : futures) {
      try {
        result.add(future.get());
      } catch (final Exception e) {
        // The first failed task stops collection. The list is not cleared, so a later call waits
        // on the same futures again.
        throw new WrappedException(e);
      }
    }
    futures.clear();
    return result;
  }

  /**
   * One static pool shared by every instance and by TaskBatch; daemon threads keep it from holding
   * the JVM open.
   */
  static final ExecutorService pool = Executors.newFixedThreadPool(poolSize, task -> {
    final NamedWorkerThread thread = new NamedWorkerThread("YJP-ThreadPool") {
      @Override
      public void run() {
        task.run();
      }
    };
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Futures in submission order, which is the order collectResults reports.
   */
  private final ArrayList<Future<T>> futures = new ArrayList<Future<T>>();
}
