/*
 * Holds an ordered, changeable list of toolbar actions that callers fill with add, insert, remove
 * and clear, together with a visibility setting; the group itself cannot be performed. A
 * non-separator action may appear only once, checked with contains, while separators skip that
 * check. Every constructor feeds its entries through add, so the same duplicate rule applies when
 * copying another group, an array or a list.
 */
package com.alvero.ak.actions;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.actions.Visibility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionGroup extends ToolbarAction {

  @NotNull
  private Visibility visibility = Visibility.NONE;
  @NotNull
  private final ArrayList<ToolbarAction> actions = new ArrayList<>();
  /**
   * One shared untitled separator; addSeparator(null) adds this same instance each time, which add
   * allows because separators skip the duplicate check.
   */
  @NotNull
  public static final Separator SEPARATOR = new Separator(null);

  public ActionGroup() {
  }

  public ActionGroup(@NotNull ActionGroup group) {
    this();
    for (ToolbarAction action: group.getActions()) {
      add(action);
    }
  }

  public ActionGroup(@NotNull ToolbarAction ... actions) {
    this();
    for (ToolbarAction action: actions) {
      add(action);
    }
  }

  public ActionGroup(@NotNull List<? extends ToolbarAction> actionList) {
    this();
    for (ToolbarAction action: actionList) {
      add(action);
    }
  }

  @NotNull
  public final Visibility getVisibility() {
    return visibility;
  }

  public final void setVisibility(@NotNull Visibility visibility) {
    this.visibility = visibility;
  }

  public final void add(@NotNull ToolbarAction action) {
    if (action.getType() != ActionType.SEPARATOR) {
      if (actions.contains(action)) {
        throw new IllegalArgumentException("action is already in the group: " + action);
      }
    }
    actions.add(action);
  }

  /**
   * position follows ArrayList.add(int, E), so it must be between 0 and size() inclusive; the
   * duplicate check runs first, so a repeated action throws IllegalArgumentException before the
   * index is checked.
   */
  public final void insert(@NotNull ToolbarAction action, int position) {
    if (action.getType() != ActionType.SEPARATOR) {
      if (actions.contains(action)) {
        throw new IllegalArgumentException("action is already in the group: " + action);
      }
    }
    actions.add(position, action);
  }

  /**
   * Removes only the first equal entry, so for a separator added several times just the earliest
   * one goes.
   */
  public final void remove(@NotNull ToolbarAction action) {
    if (!actions.contains(action)) {
      throw new IllegalArgumentException("action isn't in the group: " + action);
    }
    actions.remove(action);
  }

  public final void clear() {
    actions.clear();
  }

  public final void addSeparator(@Nullable String text) {
    if (text != null) {
      add(new Separator(text));
    } else {
      add(SEPARATOR);
    }
  }

  public final void addDefaultSeparator() {
    addSeparator(null);
  }

  /**
   * The supplier is called only when the condition is true, so no action object is built
   * otherwise.
   */
  public final void addIf(@NotNull BooleanSupplier condition, @NotNull Supplier<ToolbarAction> supplier) {
    if (condition.getAsBoolean()) {
      add(supplier.get());
    }
  }

  /**
   * Returns the group's own backing list rather than a copy, so later add or remove calls show up
   * in it; the wildcard type stops callers from adding through it.
   */
  @NotNull
  public final List<? extends ToolbarAction> getActions() {
    return actions;
  }

  public final int size() {
    return actions.size();
  }

  /**
   * A group only holds actions; performing it always throws.
   */
  @Override
  public final void perform(@NotNull DataContext context) {
    throw new UnsupportedOperationException();
  }

  /**
   * A labelled or unlabelled divider; because its type is SEPARATOR, the same instance may sit in
   * a group more than once.
   */
  public static final class Separator extends ToolbarAction {

    public Separator(@Nullable String text) {
      super(ActionType.SEPARATOR);
      setText2(text);
    }

    @Override
    public void perform(@NotNull DataContext context) {
      throw new UnsupportedOperationException();
    }
  }
}
