/*
 * A trigger type labelled Timer whose one serialized setting, the period, defaults to one minute.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;

import org.jetbrains.annotations.NotNull;

@UiLabel("Timer")
public class TimerListener<A extends Action> extends TriggerListener<A> {
  @UiLabel("Period")
  @NotNull public Duration myDelay = new Duration(1L, Duration.Unit.MINUTES);
}
