/*
 * Holds a method invocation trigger's settings and its actions, which are kept in three separate
 * lists for entry, normal return and exception exit. appendActions writes the lists in that order,
 * each line marked with its list's prefix. actionsFor maps a parsed prefix back to its list, so
 * reading the text form puts each action back in the list it came from. The getters return the
 * live lists, so callers edit them in place.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.RecordMethodInvocationAction;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calls of the methods matching a pattern. Its actions are kept in three lists: on enter, on
 * return and on an exception thrown out of the method. In the text form each action line starts
 * with the list's prefix, for example "  onenter: PrintMessage ...".
 */
@UiLabel("Method Invocation")
public class MethodListener<A extends Action> extends TriggerListener<A> {
  /**
   * appendActions and actionsFor share these prefixes. Changing one value breaks the reading of
   * text written with the old one.
   */
  static final String ON_ENTER = "onenter";
  static final String ON_RETURN = "onreturn";
  static final String ON_EXCEPTION = "onexception";

  @UiLabel("Method pattern")
  @UiLabelMethodPattern
  @NotNull public String myMethodPattern = "";

  @UiLabel("Only when 'this' is an instance of (empty for any object)")
  @UiLabelInstanceOf
  @NotNull public String myInstanceOf = "";

  @UiLabel("'this' object")
  public boolean myFillThis = true;

  @UiLabel("Parameters")
  public boolean myFillParams = true;

  @UiLabel("Return value")
  public boolean myFillReturnValue = true;

  @UiLabel("Thrown exception")
  public boolean myFillException = true;

  @NotNull private final ArrayList<A> myOnEnterActions = new ArrayList<>();
  @NotNull private final ArrayList<A> myOnReturnActions = new ArrayList<>();
  @NotNull private final ArrayList<A> myOnExceptionActions = new ArrayList<>();

  public MethodListener() {
    // every call is a trigger event
    myMaxTriggerCount = -1;
  }

  @NotNull
  public ArrayList<A> getOnEnterActions() {
    return myOnEnterActions;
  }

  @NotNull
  public ArrayList<A> getOnReturnActions() {
    return myOnReturnActions;
  }

  @NotNull
  public ArrayList<A> getOnExceptionActions() {
    return myOnExceptionActions;
  }

  /**
   * The index of the RecordMethodInvocationAction in the list, or -1.
   */
  public int findRecordMethodInvocationAction(@NotNull ArrayList<A> list) {
    // Only the first match is reported. instanceof also counts subclasses of
    // RecordMethodInvocationAction.
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) instanceof RecordMethodInvocationAction) {
        return i;
      }
    }
    return -1;
  }

  public boolean hasRecordMethodInvocationActions() {
    return findRecordMethodInvocationAction(myOnEnterActions) != -1
        || findRecordMethodInvocationAction(myOnReturnActions) != -1
        || findRecordMethodInvocationAction(myOnExceptionActions) != -1;
  }

  /**
   * Removes the recording from all three lists, which hold it together.
   */
  public void removeRecordMethodInvocationActions() {
    // Clears the recording from all three lists, even when only some of them held it. The other
    // actions keep their order.
    myOnEnterActions.removeIf(a -> a instanceof RecordMethodInvocationAction);
    myOnReturnActions.removeIf(a -> a instanceof RecordMethodInvocationAction);
    myOnExceptionActions.removeIf(a -> a instanceof RecordMethodInvocationAction);
  }

  @Override
  void appendActions(@NotNull StringBuilder sb) {
    appendActions(sb, ON_ENTER, myOnEnterActions);
    appendActions(sb, ON_RETURN, myOnReturnActions);
    appendActions(sb, ON_EXCEPTION, myOnExceptionActions);
  }

  private static void appendActions(@NotNull StringBuilder sb, @NotNull String prefix, @NotNull ArrayList<? extends Action> actions) {
    for (Action action : actions) {
      // An action in the return list, for example, is written on a new line as two spaces, then
      // "onreturn: ", then its serialize() output.
      sb.append('\n').append(Serialization.INDENT).append(prefix).append(": ").append(action.serialize());
    }
  }

  @NotNull
  @Override
  ArrayList<A> actionsFor(@Nullable String prefix) {
    // A null prefix, from a line that had none, is rejected just like an unknown prefix, and the
    // message says which case occurred.
    if (ON_ENTER.equals(prefix)) return myOnEnterActions;
    if (ON_RETURN.equals(prefix)) return myOnReturnActions;
    if (ON_EXCEPTION.equals(prefix)) return myOnExceptionActions;
    throw new IllegalArgumentException(prefix == null ? "an action of a method trigger needs 'onenter:', 'onreturn:' or 'onexception:'" : "unexpected '" + prefix + ":'");
  }
}
