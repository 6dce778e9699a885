/*
 * At most one row is selected: a click selects its row, and a toggle click on the selected row
 * clears it.
 */
package com.alvero.ak.table;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * At most one selected row.
 */
final class SingleSelection extends TreeSelection {
  SingleSelection(final @NotNull JTree tree) {
    super(tree, SINGLE_TREE_SELECTION);
  }

  @Override
  void select(final int row, final boolean toggle, final boolean extend) {
    final TreePath path = pathForRow(row);
    if (path == null) return;
    // extend is ignored, and a toggle on an unselected row replaces the selection.
    if (toggle && isPathSelected(path)) {
      removeSelectionPath(path);
    } else {
      setSelectionPath(path);
    }
    setAnchorRow(row);
  }
}
