package com.alvero.ak.table;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * Any number of selected rows; Ctrl toggles a row and Shift selects a range from the anchor.
 */
final class MultiSelection extends TreeSelection {
  MultiSelection(final @NotNull JTree tree) {
    super(tree, DISCONTIGUOUS_TREE_SELECTION);
  }

  @Override
  void select(final int row, final boolean toggle, final boolean extend) {
    final TreePath path = pathForRow(row);
    if (path == null) return;
    final int anchor = getAnchorSelectionIndex();
    if (extend && anchor >= 0) {
      selectRows(anchor, row, toggle);
      // The anchor stays where the range started.
      return;
    }
    if (toggle) {
      if (isPathSelected(path)) {
        removeSelectionPath(path);
      } else {
        addSelectionPath(path);
      }
    } else {
      setSelectionPath(path);
    }
    setAnchorRow(row);
  }
}
