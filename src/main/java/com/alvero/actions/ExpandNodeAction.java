/*
 * Builds expand and collapse menu groups for tree tables, and supplies the action that expands the
 * selected node down a fixed number of levels. fillMenu chooses entries by mode, then appends the
 * actions of the group it is given and returns a new group; it never adds to the group passed in.
 * prepare enables the expand action only for a TreeTable whose selected node is not a leaf, and
 * perform relies on that without checking again.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.Checks;
import com.alvero.util.UnexpectedTypeException;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ExpandNodeAction extends ToolbarAction {
  /**
   * Depth passed to expandToDepth; Integer.MAX_VALUE is used to expand the whole subtree.
   */
  private final int levels;

  private ExpandNodeAction(@NotNull String text, int levels) {
    setText2(text);
    this.levels = levels;
  }

  @Override
  public void perform(@NotNull DataContext context) {
    // The cast is only reached when prepare has seen a TreeTable and enabled the action.
    TreeTable table = (TreeTable) context.getComponent();

    Object node = table.requireSelectedObject();
    table.expandToDepth(node, levels);
  }

  public enum ExpandMode {
    NO_EXPAND_FOR_A_LIST,
    EXPAND_SELECTED,
    EXPAND_SELECTED_5_LEVELS_ONLY,
    EXPAND_COLLAPSE_ALL
  }

  @NotNull
  public static ActionGroup createMenu(@NotNull ExpandMode mode) {
    if (mode == ExpandMode.NO_EXPAND_FOR_A_LIST) {
      // no menu for a list
      Checks.unreachable();
    }

    ActionGroup menu = new ActionGroup();
    // Starting from an empty group, the result holds only the entries for this mode.
    return fillMenu(menu, mode);
  }

  @NotNull
  public static ActionGroup fillMenu(@NotNull ActionGroup menu, @NotNull ExpandMode mode) {
    ActionGroup menuActions = new ActionGroup();

    switch (mode) {
      // The list mode adds nothing here, so the result holds just the given group's actions.
      case NO_EXPAND_FOR_A_LIST: {
        break;
      }

      case EXPAND_COLLAPSE_ALL: {
        menuActions.add(new TreeComponentAction("Expand All"));
        menuActions.add(new ComponentCommandAction("Collapse All"));
        menuActions.addDefaultSeparator();
        break;
      }

      case EXPAND_SELECTED_5_LEVELS_ONLY: {
        menuActions.add(new ExpandNodeAction("Expand Node 5 Levels", 5));
        menuActions.addDefaultSeparator();
        break;
      }

      case EXPAND_SELECTED: {
        // This mode offers both the 5-level and the full expansion; EXPAND_SELECTED_5_LEVELS_ONLY
        // leaves out the full one.
        menuActions.add(new ExpandNodeAction("Expand Node 5 Levels", 5));
        menuActions.add(new ExpandNodeAction("Expand Node Fully", Integer.MAX_VALUE));
        menuActions.addDefaultSeparator();
        break;
      }

      default: {
        throw new UnexpectedTypeException(mode);
      }
    }

    // The caller's actions follow the mode entries and their separator.
    for (ToolbarAction action : menu.getActions()) {
      menuActions.add(action);
    }

    return menuActions;
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    JComponent component = context.getComponent();
    if (!(component instanceof TreeTable)) {
      setEnabled(false);
      return;
    }

    TreeTable table = (TreeTable) component;
    Object node = table.getSelectedObject();
    // With no selection or a leaf selected there is nothing to expand, so the action stays
    // disabled.
    setEnabled(node != null && !table.getTreeModel().isLeaf(node));
  }
}
