package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.UiLabel;
import com.alvero.probes.triggers.UiLabelSnapshotFileName;

import org.jetbrains.annotations.NotNull;

/**
 * Captures a performance snapshot: the telemetry and the CPU and event data recorded so far.
 */
public class CapturePerformanceSnapshotAction extends Action {
  @UiLabel("Snapshot file name")
  @UiLabelSnapshotFileName
  @NotNull public String myFileName = "";
}
