/*
 * An action with one serialized setting, the snapshot file name, which is empty by default.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.UiLabel;
import com.alvero.probes.triggers.UiLabelSnapshotFileName;

import org.jetbrains.annotations.NotNull;

/**
 * Captures a memory snapshot in HPROF format.
 */
public class CaptureHprofSnapshotAction extends Action {
  @UiLabel("Snapshot file name")
  @UiLabelSnapshotFileName
  @NotNull public String myFileName = "";
}
