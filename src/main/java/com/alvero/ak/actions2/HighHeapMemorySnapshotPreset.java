/*
 * Template that builds a heap memory usage trigger with a 70 percent usage threshold and no
 * minimum activation time, whose only action captures a memory snapshot.
 */
package com.alvero.ak.actions2;

import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.HeapMemoryUsageListener;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.CaptureMemorySnapshotAction;

class HighHeapMemorySnapshotPreset extends TriggerPanel2.PresetTriggerItem {

  HighHeapMemorySnapshotPreset(TriggerPanel2 owner, String presetName) {
    // This qualified super call supplies the enclosing TriggerPanel2, which is required because
    // PresetTriggerItem is an inner class of that panel.
    owner.super(presetName);
  }

  @Override
  protected TriggerListener<Action> createTrigger() {
    HeapMemoryUsageListener<Action> listener = new HeapMemoryUsageListener<>();
    listener.myUsageThresholdPercent = 70;
    listener.myMinimumTimeToActivate = Duration.ZERO;
    listener.getActions().add(new CaptureMemorySnapshotAction());
    return listener;
  }
}
