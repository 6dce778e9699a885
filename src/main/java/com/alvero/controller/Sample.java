package com.alvero.controller;

/**
 * A thread whose stack has not changed for a while, as the agent reports it (request 105700): a
 * possible deadlock.
 */
public final class Sample {
  public static final Sample[] EMPTY_ARRAY = new Sample[0];

  /**
   * Thread id, as in the thread records of the session's database.
   */
  public final int threadId;
  /**
   * Top frame of the unchanged stack, a frame of the session's database.
   */
  public final int stackId;
  /**
   * Uptime in ns since which the stack has not changed.
   */
  public final long timestamp;

  public Sample(int threadId, int stackId, long timestamp) {
    this.threadId = threadId;
    this.stackId = stackId;
    this.timestamp = timestamp;
  }
}
