package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.Duration;
import com.alvero.probes.triggers.UiLabel;

import org.jetbrains.annotations.NotNull;

/**
 * Pauses before the next action; after the last one it delays the next firing of the trigger.
 */
public class SleepAction extends Action {
  @UiLabel("Sleep for")
  @NotNull public Duration myDuration = new Duration(10L);
}
