/*
 * Holds the root event of a log: the process run with its machine, process and optional JVM
 * details, the stack logged at exit, and a map from thread id to thread name. The constructor
 * rejects a run without system or process details by throwing LogFormatException, so every built
 * RunEvent has both.
 */
package com.alvero.youmonitor.model;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.youmonitor.attributes.StackTrace;
import com.alvero.youmonitor.repository.LogFormatException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root event of a log: the logged process from its start to its last logged moment, with its
 * machine, JVM and thread names.
 */
public final class RunEvent extends ProcessEvent {
  @NotNull
  public final SystemInfo systemInfo;
  @NotNull
  public final ProcessInfo processInfo;
  @Nullable
  public final JavaInfo javaInfo;
  @Nullable
  public StackTrace exitStack;

  @NotNull
  private final IntKeyedMap<String> threadNames = new IntKeyedMap<>();

  public RunEvent(long startTime, @Nullable SystemInfo systemInfo, @Nullable ProcessInfo processInfo, @Nullable JavaInfo javaInfo) {
    // The super call must come first, so the pid falls back to -1 when processInfo is null; the
    // check below then throws anyway.
    super("run", startTime, processInfo != null ? processInfo.pid : -1, null, null);
    if (systemInfo == null) {
      throw new LogFormatException("run without system");
    }
    if (processInfo == null) {
      throw new LogFormatException("run without process");
    }
    this.systemInfo = systemInfo;
    this.processInfo = processInfo;
    this.javaInfo = javaInfo;
    // A run starts with exit code -1 until something sets it.
    this.exitCode = -1;
  }

  public int getPid() {
    return processInfo.pid;
  }

  /**
   * A later name for the same thread id replaces the earlier one.
   */
  public void setThreadName(int threadId, @NotNull String name) {
    threadNames.put(threadId, name);
  }

  @Nullable
  public String getThreadName(int threadId) {
    // Null for a thread id that was never named.
    return threadNames.get(threadId);
  }

  @NotNull
  @Override
  public String getTitle() {
    // Falls back to the pid, so a process 4312 without a name shows as "Process 4312".
    return processInfo.name != null ? processInfo.name : "Process " + getPid();
  }
}
