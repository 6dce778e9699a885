/*
 * Template that builds a non-heap memory usage trigger with a 70 percent usage threshold and no
 * minimum activation time, whose only action captures an HPROF snapshot.
 */
package com.alvero.ak.actions2;

import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.NonHeapMemoryUsageListener;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.CaptureHprofSnapshotAction;

class HighNonHeapHprofSnapshotPreset extends TriggerPanel2.PresetTriggerItem {

  HighNonHeapHprofSnapshotPreset(TriggerPanel2 owner, String presetName) {
    // This qualified super call supplies the enclosing TriggerPanel2, which is required because
    // PresetTriggerItem is an inner class of that panel.
    owner.super(presetName);
  }

  @Override
  protected TriggerListener<Action> createTrigger() {
    NonHeapMemoryUsageListener<Action> listener = new NonHeapMemoryUsageListener<>();
    listener.myUsageThresholdPercent = 70;
    listener.myMinimumTimeToActivate = Duration.ZERO;
    listener.getActions().add(new CaptureHprofSnapshotAction());
    return listener;
  }
}
