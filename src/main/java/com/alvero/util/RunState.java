package com.alvero.util;

/**
 * Whether a long-running job has been stopped; read and written from several threads.
 */
public final class RunState {
  private volatile boolean stopped;

  public boolean isStopped() {
    return stopped;
  }

  public void setStopped(final boolean stopped) {
    this.stopped = stopped;
  }
}
