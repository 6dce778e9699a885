package com.alvero.youmonitor.model;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The start of a thread; the events logged on that thread belong to it.
 */
public class ThreadEvent extends LogEvent {
  /**
   * The started thread, -1 for a process.
   */
  public int threadId;
  /**
   * The process the thread runs in, -1 when unknown.
   */
  public int pid = -1;

  public ThreadEvent(long time, int threadId, @Nullable LogEvent parent) {
    this("threadStart", time, threadId, parent, null);
  }

  protected ThreadEvent(@NotNull String type, long time, int threadId, @Nullable LogEvent parent, @Nullable Attributes attributes) {
    super(type, time, attributes);
    this.threadId = threadId;
    this.parent = parent;
  }
}
