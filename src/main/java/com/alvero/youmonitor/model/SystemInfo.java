package com.alvero.youmonitor.model;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The machine a logged process ran on. Logs with the same machine id come from one machine.
 */
public final class SystemInfo {
  @SerializedName("machineId")
  @NotNull
  public String machineId = "";

  @SerializedName("host")
  @Nullable
  private String hostName;

  @SerializedName("os")
  @Nullable
  public String os;

  @SerializedName("cpus")
  private int cpuCount;

  @NotNull
  public String getHostName() {
    return hostName != null ? hostName : machineId;
  }

  /**
   * At least 1.
   */
  public int getCpuCount() {
    return Math.max(1, cpuCount);
  }
}
