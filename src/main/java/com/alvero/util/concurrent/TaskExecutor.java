package com.alvero.util.concurrent;

import com.alvero.util.Logger2.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scheduled pool of worker threads that hands a failure of any of its tasks to the error handler
 * (or the log), instead of keeping it in the task's future.
 */
public final class TaskExecutor extends ScheduledThreadPoolExecutor {
  @Nullable
  private volatile Consumer<Throwable> errorHandler;

  public TaskExecutor(int threadCount) {
    super(threadCount, new WorkerThreadFactory());
  }

  public void setErrorHandler(@Nullable Consumer<Throwable> errorHandler) {
    this.errorHandler = errorHandler;
  }

  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    super.afterExecute(r, t);
    if (t == null && r instanceof Future && ((Future<?>) r).isDone()) {
      try {
        ((Future<?>) r).get();
      } catch (CancellationException ignored) {
      } catch (ExecutionException e) {
        t = e.getCause();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    if (t == null) return;
    Consumer<Throwable> handler = errorHandler;
    if (handler != null) handler.accept(t);
    else Log.error(t);
  }
}
