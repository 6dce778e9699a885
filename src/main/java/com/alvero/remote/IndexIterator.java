package com.alvero.remote;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * The "attachToVm" request of the remote helper (aa.server.CommandHandler): which JVM, the agent
 * library to load into it and the agent's startup options.
 */
public final class IndexIterator {
  @SerializedName("pid")
  private final int pid;
  @SerializedName("agentPath")
  @Nullable
  private final String agentPath;
  @SerializedName("agentOptions")
  @Nullable
  private final String agentOptions;

  public IndexIterator(int pid, @Nullable String agentPath, @Nullable String agentOptions) {
    this.pid = pid;
    this.agentPath = agentPath;
    this.agentOptions = agentOptions;
  }

  public int getPid() {
    return pid;
  }

  @Nullable
  public String getAgentPath() {
    return agentPath;
  }

  @Nullable
  public String getAgentOptions() {
    return agentOptions;
  }
}
