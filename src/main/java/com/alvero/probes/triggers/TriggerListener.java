package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An event the agent watches for, with the actions it performs when the event happens.
 */
public abstract class TriggerListener<A extends Action> {
  @UiLabel("Maximum number of times to trigger (-1 for no limit)")
  public int myMaxTriggerCount = 1;

  @NotNull private final ArrayList<A> myActions = new ArrayList<>();

  @NotNull
  public ArrayList<A> getActions() {
    return myActions;
  }

  /**
   * The text form: the trigger's line, then one indented line per action.
   */
  @NotNull
  public String serialize() {
    StringBuilder sb = new StringBuilder(Serialization.serialize(this));
    appendActions(sb);
    return sb.toString();
  }

  void appendActions(@NotNull StringBuilder sb) {
    for (A action : myActions) {
      sb.append('\n').append(Serialization.INDENT).append(action.serialize());
    }
  }

  /**
   * The list an action line belongs to; prefix is the text before ':' on the line, or null.
   */
  @NotNull
  ArrayList<A> actionsFor(@Nullable String prefix) {
    if (prefix != null) {
      throw new IllegalArgumentException("unexpected '" + prefix + ":'");
    }
    return myActions;
  }
}
