/*
 * Settings of the high heap usage trigger: a threshold as a percentage of the maximum heap, 90 by
 * default, and a minimum time above it, 10 seconds.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;

import org.jetbrains.annotations.NotNull;

@UiLabel("High Heap Memory Usage")
public class HeapMemoryUsageListener<A extends Action> extends TriggerListener<A> {
  @UiLabel("Heap usage threshold, % of the maximum heap size")
  public int myUsageThresholdPercent = 90;

  @UiLabel("Minimum time the usage stays above the threshold")
  @NotNull public Duration myMinimumTimeToActivate = new Duration(10L);
}
