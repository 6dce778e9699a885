package com.alvero.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Daemon threads named "Worker-N", so background work never keeps the application alive.
 */
public final class WorkerThreadFactory implements ThreadFactory {
  private static final AtomicInteger counter = new AtomicInteger();

  @Override
  public Thread newThread(@NotNull Runnable r) {
    Thread thread = new Thread(r, "Worker-" + counter.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
