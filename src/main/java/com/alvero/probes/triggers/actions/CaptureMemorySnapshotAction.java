package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.UiLabel;
import com.alvero.probes.triggers.UiLabelSnapshotFileName;

import org.jetbrains.annotations.NotNull;

/**
 * Captures a memory snapshot in the profiler's format.
 */
public class CaptureMemorySnapshotAction extends Action {
  @UiLabel("Snapshot file name")
  @UiLabelSnapshotFileName
  @NotNull public String myFileName = "";
}
