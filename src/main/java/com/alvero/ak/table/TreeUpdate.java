package com.alvero.ak.table;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * The selection part of a tree table's view state. It remembers the selected elements of its
 * table by key, and apply selects the rows with those keys again once the model has been rebuilt.
 * With another table set as table, apply copies that table's expansion and selection instead.
 * Either way the columns are measured and laid out again.
 */
final class TreeUpdate<T> {
  private final @NotNull TreeTable<T> target;
  @NotNull TreeTable<T> table;
  private final @NotNull HashSet<Object> selectedKeys;

  TreeUpdate(final @NotNull TreeTable<T> table) {
    this.target = table;
    this.table = table;
    this.selectedKeys = selectedKeys(table);
  }

  private static <T> @NotNull HashSet<Object> selectedKeys(final @NotNull TreeTable<T> table) {
    final HashSet<Object> keys = new HashSet<>();
    final TreeModel2<T> model = table.getTreeModel();
    for (final int row : table.getSelectedRows()) {
      final T element = table.getRowObject(row);
      if (element != null) keys.add(model.getKey(element));
    }
    return keys;
  }

  void apply() {
    if (table != target) {
      copyExpansion();
      target.getTreeSelection().clearSelection();
      select(selectedKeys(table));
    } else {
      select(selectedKeys);
    }
    target.refreshRenderers();
    target.doLayout();
    target.repaint();
  }

  private void copyExpansion() {
    final HashSet<Object> expanded = new HashSet<>();
    collectExpanded(table, null, expanded);
    target.beginBatch();
    try {
      expand(null, expanded);
    } finally {
      target.endBatch();
    }
  }

  private static <T> void collectExpanded(final @NotNull TreeTable<T> source, final T parent, final @NotNull HashSet<Object> keys) {
    final TreeModel2<T> model = source.getTreeModel();
    for (final T child : model.getChildren(parent)) {
      if (source.isObjectExpanded(child)) {
        keys.add(model.getKey(child));
        collectExpanded(source, child, keys);
      }
    }
  }

  private void expand(final T parent, final @NotNull HashSet<Object> keys) {
    final TreeModel2<T> model = target.getTreeModel();
    for (final T child : model.getChildren(parent)) {
      if (keys.contains(model.getKey(child))) {
        target.getTree().expandPath(model.getPath(child));
        expand(child, keys);
      }
    }
  }

  private void select(final @NotNull HashSet<Object> keys) {
    if (keys.isEmpty()) return;
    final TreeModel2<T> model = target.getTreeModel();
    final ArrayList<TreePath> paths = new ArrayList<>();
    for (int row = 0, count = target.getRowCount(); row < count; row++) {
      final T element = target.getRowObject(row);
      if (element != null && keys.contains(model.getKey(element))) {
        paths.add(target.getTree().getPathForRow(row));
      }
    }
    if (!paths.isEmpty()) {
      target.getTreeSelection().setSelectionPaths(paths.toArray(new TreePath[0]));
    }
  }
}
