/*
 * Settings of the high CPU usage trigger: a percentage threshold, 70 by default, and a minimum
 * time spent above it, 10 seconds by default.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;

import org.jetbrains.annotations.NotNull;

@UiLabel("High CPU Usage")
public class CpuUsageListener<A extends Action> extends TriggerListener<A> {
  @UiLabel("CPU usage threshold, % of all processors")
  public int myUsageThresholdPercent = 70;

  @UiLabel("Minimum time the usage stays above the threshold")
  @NotNull public Duration myMinimumTimeToActivate = new Duration(10L);
}
