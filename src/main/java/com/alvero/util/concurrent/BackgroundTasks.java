package com.alvero.util.concurrent;

import com.alvero.util.Logger2.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * Runs work off the event thread on a shared pool of daemon worker threads.
 */
public final class BackgroundTasks {
  private static final ExecutorService pool = Executors.newCachedThreadPool(new WorkerThreadFactory());

  /**
   * A failure is logged.
   */
  public static void execute(@NotNull Runnable task) {
    pool.execute(() -> {
      try {
        task.run();
      } catch (Throwable t) {
        Log.error(t);
      }
    });
  }

  public static void run(@NotNull Runnable task) {
    execute(task);
  }

  @NotNull
  public static Future<?> submit(@NotNull Runnable task) {
    return pool.submit(task);
  }

  /**
   * A thread of its own, for work that runs as long as the application does.
   */
  public static void start(@NotNull Runnable task) {
    new WorkerThreadFactory().newThread(task).start();
  }

  /**
   * Runs the tasks in parallel. The result holds their values in the order of the tasks; a task
   * that fails gives null.
   */
  @NotNull
  public static <T> CompletableFuture<List<T>> runAll(@NotNull List<? extends Callable<T>> tasks) {
    List<CompletableFuture<T>> futures = new ArrayList<>();
    for (Callable<T> task : tasks) {
      futures.add(CompletableFuture.supplyAsync(() -> {
        try {
          return task.call();
        } catch (Throwable t) {
          Log.error(t);
          return null;
        }
      }, pool));
    }
    return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenApply(ignored -> {
      List<T> result = new ArrayList<>();
      for (CompletableFuture<T> f : futures) {
        result.add(f.join());
      }
      return result;
    });
  }
}
