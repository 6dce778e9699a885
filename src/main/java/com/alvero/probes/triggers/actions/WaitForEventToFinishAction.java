package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.UiLabel;

import org.jetbrains.annotations.NotNull;

/**
 * Waits until the usage of a usage trigger drops below its threshold, or the time runs out.
 */
public class WaitForEventToFinishAction extends Action {
  @UiLabel("Wait at most")
  @NotNull public Duration myMaxTimeToWait = new Duration(1L, Duration.Unit.MINUTES);
}
