/*
 * Template that builds a CPU usage trigger. It starts sampling, waits for the usage event to end,
 * captures a performance snapshot, stops CPU profiling and then sleeps, leaving the listener's own
 * threshold at its defaults.
 */
package com.alvero.ak.actions2;

import com.alvero.probes.triggers.CpuUsageListener;
import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.TriggerListener;
import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.CapturePerformanceSnapshotAction;
import com.alvero.probes.triggers.actions.SleepAction;
import com.alvero.probes.triggers.actions.StartSamplingAction;
import com.alvero.probes.triggers.actions.StopCpuProfilingAction;
import com.alvero.probes.triggers.actions.WaitForEventToFinishAction;

class PerformCpuSamplingPreset extends TriggerPanel2.PresetTriggerItem {

  PerformCpuSamplingPreset(TriggerPanel2 owner, String presetName, String description) {
    // This constructor passes a description as well, and the templates menu fills it with text
    // that lists these same steps.
    owner.super(presetName, description);
  }

  @Override
  protected TriggerListener<Action> createTrigger() {
    CpuUsageListener<Action> listener = new CpuUsageListener<>();
    // Actions are appended in the order the template's description lists them, and a new listener
    // is built on every call.
    listener.getActions().add(new StartSamplingAction());

    WaitForEventToFinishAction waitAction = new WaitForEventToFinishAction();
    // The wait is capped by this duration, so the snapshot is taken even if the usage event never
    // ends.
    waitAction.myMaxTimeToWait = new Duration(30L);
    listener.getActions().add(waitAction);

    listener.getActions().add(new CapturePerformanceSnapshotAction());
    listener.getActions().add(new StopCpuProfilingAction());

    SleepAction sleepAction = new SleepAction();
    sleepAction.myDuration = new Duration(10L);
    listener.getActions().add(sleepAction);
    return listener;
  }
}
