/*
 * Probe for microsecond call entries, reusing all of CallProbe's counters and sections and
 * changing only the duration unit.
 */
package com.alvero.charts;

import com.alvero.ak.ad.model.ChartScale;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;

/**
 * Probe for "call_mks" entries: like "call", with durations in microseconds.
 */
final class CallMksProbe extends CallProbe {
  CallMksProbe(@NotNull SessionComponent session, @NotNull SnapshotDatabase profileDb, @NotNull String name) {
    super(session, profileDb, name);
  }

  @NotNull
  @Override
  ChartScale getDurationUnit() {
    // Passed by createSeries to the Duration section instead of milliseconds.
    return ChartScale.MKS;
  }
}
