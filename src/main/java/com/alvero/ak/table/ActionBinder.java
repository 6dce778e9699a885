package com.alvero.ak.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

/**
 * Keys reach a tree table's hidden tree, whose actions cannot scroll anything. These wrappers make
 * the tree's actions work for the table.
 */
final class ActionBinder {
  private ActionBinder() {
  }

  /**
   * After the tree's selection action runs, the table scrolls to the new lead row.
   */
  static void bindSelect(final @NotNull TreeTable<?> table, final @NotNull String name) {
    final JTree tree = table.getTree();
    final ActionMap map = tree.getActionMap();
    final Action action = map.get(name);
    if (action == null) return;
    map.put(name, new AbstractAction(name) {
      @Override
      public void actionPerformed(final ActionEvent e) {
        action.actionPerformed(e);
        final int row = tree.getLeadSelectionRow();
        if (row >= 0) {
          table.scrollRectToVisible(table.getCellRect(row, 0, true));
        }
      }
    });
  }

  /**
   * The tree's paging action is replaced by the table's action of the same name, which pages by
   * the table's visible rows.
   */
  static void bindScroll(final @NotNull TreeTable<?> table, final @NotNull String name) {
    final Action tableAction = table.getActionMap().get(name);
    if (tableAction == null) return;
    table.getTree().getActionMap().put(name, new AbstractAction(name) {
      @Override
      public void actionPerformed(final ActionEvent e) {
        tableAction.actionPerformed(new ActionEvent(table, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
      }
    });
  }
}
