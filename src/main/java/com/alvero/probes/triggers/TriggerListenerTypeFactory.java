/*
 * Turns the text form of a trigger list back into TriggerListener objects, picking each trigger
 * class by external name from a fixed list and handing action lines to an ActionTypeFactory.
 * deserialize walks the lines in order, so each action belongs to the nearest trigger line above
 * it, and the list the action joins comes from that trigger's actionsFor.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.Action;
import com.alvero.probes.triggers.actions.ActionTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The trigger classes, in menu order, and the reader of the text form (see Serialization).
 */
public final class TriggerListenerTypeFactory<A extends Action> {
  private final List<Class<? extends TriggerListener>> myListeners = Arrays.asList(
      MethodListener.class,
      TimerListener.class,
      CpuUsageListener.class,
      HeapMemoryUsageListener.class,
      NonHeapMemoryUsageListener.class
  );

  @NotNull private final ActionTypeFactory<A> myActionTypeFactory;

  public TriggerListenerTypeFactory(@NotNull ActionTypeFactory<A> actionTypeFactory) {
    myActionTypeFactory = actionTypeFactory;
  }

  @NotNull
  public List<Class<? extends TriggerListener>> getListeners() {
    return myListeners;
  }

  /**
   * Reads the triggers of the text; a line that does not parse throws a ProfilerException naming
   * it.
   */
  @NotNull
  public ArrayList<TriggerListener<A>> deserialize(@NotNull String text) {
    ArrayList<TriggerListener<A>> result = new ArrayList<>();
    TriggerListener<A> current = null;
    // Splits on \n or \r\n; blank and whitespace-only lines are skipped below.
    String[] lines = text.split("\r?\n");
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i];
      if (line.trim().isEmpty()) {
        continue;
      }
      try {
        Serialization.Line parsed = Serialization.parseLine(line);
        // A line starting with whitespace is an action of current; any other line starts a new
        // trigger.
        if (!Character.isWhitespace(line.charAt(0))) {
          current = createListener(parsed);
          result.add(current);
        }
        else {
          if (current == null) {
            throw new IllegalArgumentException("an action before the first trigger");
          }
          current.actionsFor(parsed.prefix).add(myActionTypeFactory.create(parsed));
        }
      }
      catch (RuntimeException e) {
        // Any RuntimeException is rewrapped with i + 1, a 1-based line number that also counts the
        // skipped blank lines.
        throw Serialization.parseError(i + 1, line, e);
      }
    }
    return result;
  }

  @NotNull
  @SuppressWarnings("unchecked")
  private TriggerListener<A> createListener(@NotNull Serialization.Line line) {
    if (line.prefix != null) {
      throw new IllegalArgumentException("unexpected '" + line.prefix + ":'");
    }
    // Names are matched in menu order, so the first class whose external name equals the line's
    // name wins.
    for (Class<? extends TriggerListener> aClass : myListeners) {
      if (Serialization.getExternalNameByClass(aClass).equals(line.name)) {
        return Serialization.create(aClass, line.values);
      }
    }
    throw new IllegalArgumentException("unknown trigger '" + line.name + "'");
  }
}
