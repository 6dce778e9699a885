/*
 * Builds Action objects from action lines of the text form by matching the external name of each
 * class in a fixed, menu-ordered list. deserialize parses a lone line and rejects a list prefix.
 * create takes a line that is already parsed, as TriggerListenerTypeFactory passes it after
 * actionsFor has dealt with the prefix.
 */
package com.alvero.probes.triggers.actions;

import com.alvero.probes.triggers.Serialization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The action classes, in menu order; a null entry separates groups.
 */
public final class ActionTypeFactory<A extends Action> {
  /**
   * The double cast through List<?> lets the raw class literals stand as Class<? extends A>; the
   * null separators are skipped by create.
   */
  @SuppressWarnings("unchecked")
  private final List<Class<? extends A>> myActions = (List<Class<? extends A>>) (List<?>) Arrays.asList(
      CaptureMemorySnapshotAction.class,
      CaptureHprofSnapshotAction.class,
      CapturePerformanceSnapshotAction.class,
      null,
      StartSamplingAction.class,
      StopCpuProfilingAction.class,
      null,
      PrintMessageAction.class,
      RecordMethodInvocationAction.class,
      null,
      SleepAction.class,
      WaitForEventToFinishAction.class,
      EmptyAction.class
  );

  @NotNull
  public List<Class<? extends A>> getActions() {
    return myActions;
  }

  /**
   * Reads one action line (without a list prefix).
   */
  @NotNull
  public A deserialize(@NotNull String text) {
    Serialization.Line line = Serialization.parseLine(text);
    if (line.prefix != null) {
      throw new IllegalArgumentException("unexpected '" + line.prefix + ":'");
    }
    return create(line);
  }

  @NotNull
  public A create(@NotNull Serialization.Line line) {
    for (Class<? extends A> aClass : myActions) {
      if (aClass != null && Serialization.getExternalNameByClass(aClass).equals(line.name)) {
        return Serialization.create(aClass, line.values);
      }
    }
    throw new IllegalArgumentException("unknown action '" + line.name + "'");
  }
}
