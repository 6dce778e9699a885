/*
 * Records the operating system name and version, processor count and memory in megabytes, stamped
 * with the wall-clock time in milliseconds, for Gson serialization.
 */
package com.alvero.statistics;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * The system a session ran on. Unknown counts are -1.
 */
public final class StatsEvent {
  @SerializedName("os")
  @NotNull
  public final String osName;

  @SerializedName("osVersion")
  @NotNull
  public final String osVersion;

  @SerializedName("cpus")
  public final int cpus;

  @SerializedName("memoryMb")
  public final int memoryMb;

  /**
   * Taken when the object is created, before the constructor body runs.
   */
  @SerializedName("time")
  public final long time = System.currentTimeMillis();

  public StatsEvent(@NotNull String osName, @NotNull String osVersion, int cpus, int memoryMb) {
    this.osName = osName;
    this.osVersion = osVersion;
    this.cpus = cpus;
    this.memoryMb = memoryMb;
  }
}
