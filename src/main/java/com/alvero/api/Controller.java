package com.alvero.api;

import com.alvero.controller.FlagNames;
import com.alvero.controller.ProfilerController;
import com.alvero.util.AttachMarker;
import com.alvero.util.NetUtils;
import com.alvero.util.ProfilerException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controls the profiler agent running in this JVM (self-profiling). The agent is found by the
 * attach marker carrying this process's pid.
 */
public final class Controller {
  @NotNull private final ProfilerController myController;

  public Controller() {
    long pid = ProcessHandle.current().pid();
    AttachMarker[] markers = AttachMarker.readMarkers(1);
    if (markers != null) {
      for (AttachMarker marker : markers) {
        if (marker.pid == pid) {
          myController = new ProfilerController(NetUtils.getLocalhost(), marker.port);
          return;
        }
      }
    }
    throw new ProfilerException("No profiler agent is running in this process");
  }

  public static boolean isCpuProfiling(long flags) {
    return FlagNames.isCpuProfiling(flags);
  }

  public static boolean isTracing(long flags) {
    return FlagNames.isCpuProfiling(flags) && (flags & FlagNames.CPU_TRACING) != 0;
  }

  public void startSampling(@Nullable String hotspotFilter) {
    myController.startSampling(hotspotFilter);
  }

  public void stopCpuProfiling() {
    myController.stopCpuProfiling();
  }

  /**
   * Captures a snapshot with the given snapshot flags (0 for a performance snapshot) into the
   * agent's snapshot directory and returns its path.
   */
  @NotNull
  public String captureSnapshot(long flags) {
    return myController.performLongOperation(flags, null, null, null);
  }
}
