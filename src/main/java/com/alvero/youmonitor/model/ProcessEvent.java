/*
 * A ThreadEvent for a child process, holding its pid, optional command line and exit code. The
 * public constructor fixes the type to "processStart". getTitle shows the command line when it has
 * arguments and otherwise "Process " with the pid.
 */
package com.alvero.youmonitor.model;

import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.CommandLine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A process started by a logged process, until it exits.
 */
public class ProcessEvent extends ThreadEvent {
  @Nullable
  public final CommandLine commandLine;
  public int exitCode;

  public ProcessEvent(long time, int pid, @Nullable CommandLine commandLine, @Nullable LogEvent parent) {
    this("processStart", time, pid, commandLine, parent);
  }

  protected ProcessEvent(@NotNull String type, long time, int pid, @Nullable CommandLine commandLine, @Nullable LogEvent parent) {
    super(type, time, -1, parent, null);
    this.pid = pid;
    this.commandLine = commandLine;
  }

  @NotNull
  @Override
  public String getTitle() {
    // No command line and pid 42 gives "Process 42".
    return commandLine != null && commandLine.getArgs().length > 0 ? commandLine.toString() : "Process " + pid;
  }
}
