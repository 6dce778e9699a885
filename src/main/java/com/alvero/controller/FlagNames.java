/*
 * Names the bits of the agent status word and tells which profiling mode a status value describes.
 * Each predicate masks the long it is given. The mode tests first require the base bit,
 * CPU_PROFILING or ALLOCATION_RECORDING, so a sub-mode bit alone counts for nothing. defaults
 * builds a lookup from each bit to its name.
 */
package com.alvero.controller;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Bits of the agent status (request 100000) and their names. The start requests of
 * ProfilerController set them: CPU sampling 4, tracing 4|8, call counting 4|4096, async sampling
 * 4|0x20000, async periodic sampling 4|0x40000; allocation recording with exact stacks 2, with
 * sampled stacks 2|8192, object counting 2|16384.
 */
public final class FlagNames {
  public static final long ALLOCATION_RECORDING = 2L;
  public static final long CPU_PROFILING = 4L;
  public static final long CPU_TRACING = 8L;
  public static final long MONITOR_PROFILING = 0x80L;
  public static final long INTERNAL_ERROR = 0x100L;
  public static final long STACK_TELEMETRY = 0x200L;
  public static final long EXCEPTION_TELEMETRY = 0x400L;
  public static final long CALL_COUNTING = 0x1000L;
  public static final long SAMPLED_ALLOCATION_STACKS = 0x2000L;
  public static final long ALLOCATION_COUNTING = 0x4000L;
  public static final long ASYNC_SAMPLING = 0x20000L;
  public static final long ASYNC_PERIODIC_SAMPLING = 0x40000L;

  private FlagNames() {
  }

  /**
   * Each status bit with its name.
   */
  @NotNull
  public static HashMap<Long, String> defaults() {
    // A new map is built on each call, so a caller may change it without affecting other callers.
    HashMap<Long, String> result = new HashMap<>();
    result.put(ALLOCATION_RECORDING, "ALLOCATION_RECORDING");
    result.put(CPU_PROFILING, "CPU_PROFILING");
    result.put(CPU_TRACING, "CPU_TRACING");
    result.put(MONITOR_PROFILING, "MONITOR_PROFILING");
    result.put(INTERNAL_ERROR, "INTERNAL_ERROR");
    result.put(STACK_TELEMETRY, "STACK_TELEMETRY");
    result.put(EXCEPTION_TELEMETRY, "EXCEPTION_TELEMETRY");
    result.put(CALL_COUNTING, "CALL_COUNTING");
    result.put(SAMPLED_ALLOCATION_STACKS, "SAMPLED_ALLOCATION_STACKS");
    result.put(ALLOCATION_COUNTING, "ALLOCATION_COUNTING");
    result.put(ASYNC_SAMPLING, "ASYNC_SAMPLING");
    result.put(ASYNC_PERIODIC_SAMPLING, "ASYNC_PERIODIC_SAMPLING");
    return result;
  }

  public static boolean isCpuProfiling(long flags) {
    return (flags & CPU_PROFILING) != 0;
  }

  public static boolean isCallCounting(long flags) {
    // 0x1000 alone gives false; 4|0x1000 gives true.
    return isCpuProfiling(flags) && (flags & CALL_COUNTING) != 0;
  }

  public static boolean isSampling(long flags) {
    // 4 gives true; 4|8 or 4|0x1000 gives false, since tracing and call counting are not sampling.
    return isCpuProfiling(flags) && (flags & (CPU_TRACING | CALL_COUNTING)) == 0;
  }

  public static boolean isRegularSampling(long flags) {
    // Sampling with neither async bit set: 4 gives true, 4|0x20000 gives false.
    return isSampling(flags) && (flags & (ASYNC_SAMPLING | ASYNC_PERIODIC_SAMPLING)) == 0;
  }

  public static boolean isAsyncSampling(long flags) {
    return isSampling(flags) && (flags & ASYNC_SAMPLING) != 0;
  }

  /**
   * If both async bits are set, this test and isAsyncSampling are both true.
   */
  public static boolean isAsyncPeriodicSampling(long flags) {
    return isSampling(flags) && (flags & ASYNC_PERIODIC_SAMPLING) != 0;
  }

  public static boolean isAllocationRecording(long flags) {
    return (flags & ALLOCATION_RECORDING) != 0;
  }

  public static boolean isAllocationCounting(long flags) {
    return isAllocationRecording(flags) && (flags & ALLOCATION_COUNTING) != 0;
  }

  public static boolean isSampledAllocationRecording(long flags) {
    // Masks both stack bits and compares the result with 0x2000 alone: 0x2002 gives true, 0x6002
    // gives false, so counting wins when both bits are set.
    return isAllocationRecording(flags) && (flags & (SAMPLED_ALLOCATION_STACKS | ALLOCATION_COUNTING)) == SAMPLED_ALLOCATION_STACKS;
  }

  public static boolean isFullAllocationRecording(long flags) {
    // Neither stack bit may be set. With the recording bit on, exactly one of counting, sampled
    // recording and full recording holds.
    return isAllocationRecording(flags) && (flags & (SAMPLED_ALLOCATION_STACKS | ALLOCATION_COUNTING)) == 0;
  }
}
