/*
 * Maps the agent's status flags to one of four CPU profiling modes, with the bit tests themselves
 * done by FlagNames.
 */
package com.alvero.snapshot2;

import com.alvero.controller.FlagNames;

import org.jetbrains.annotations.NotNull;

/**
 * How CPU was profiled, read from the agent's status flags.
 */
public enum ProfilingMode {
  NONE("CPU was not profiled"),
  SAMPLING("CPU sampling"),
  TRACING("CPU tracing"),
  CALL_COUNTING("CPU call counting");

  @NotNull
  public final String myName;

  ProfilingMode(@NotNull String name) {
    myName = name;
  }

  /**
   * Check order settles overlaps: without the CPU-profiling flag the result is NONE whatever else
   * is set, call counting wins over sampling, and TRACING is the fallback when neither is set.
   */
  @NotNull
  public static ProfilingMode fromFlags(long flags) {
    if (!FlagNames.isCpuProfiling(flags)) {
      return NONE;
    }
    if (FlagNames.isCallCounting(flags)) {
      return CALL_COUNTING;
    }
    if (FlagNames.isSampling(flags)) {
      return SAMPLING;
    }
    return TRACING;
  }

  public boolean isNone() {
    return this == NONE;
  }

  public boolean isTracing() {
    return this == TRACING;
  }

  public boolean isCallCounting() {
    return this == CALL_COUNTING;
  }

  public boolean isSamplingOrTracing() {
    return this == SAMPLING || this == TRACING;
  }

  /**
   * Tracing and call counting record invocation counts; sampling does not.
   */
  public boolean hasInvocationCounts() {
    return this == TRACING || this == CALL_COUNTING;
  }
}
