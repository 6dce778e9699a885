/*
 * Template that builds a timer trigger with a five-minute delay, whose only action captures a
 * performance snapshot.
 */
package com.alvero.ak.actions2;

import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.TimerListener;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.CapturePerformanceSnapshotAction;

class PeriodicPerformanceSnapshotPreset extends TriggerPanel2.PresetTriggerItem {

  PeriodicPerformanceSnapshotPreset(TriggerPanel2 owner, String presetName) {
    // This qualified super call supplies the enclosing TriggerPanel2, which is required because
    // PresetTriggerItem is an inner class of that panel.
    owner.super(presetName);
  }

  @Override
  protected TriggerListener<Action> createTrigger() {
    TimerListener<Action> listener = new TimerListener<>();
    listener.myDelay = new Duration(5L, Duration.Unit.MINUTES);
    listener.myMaxTriggerCount = -1;
    listener.getActions().add(new CapturePerformanceSnapshotAction());
    return listener;
  }
}
