/*
 * Captures a tree table's view when constructed and reapplies it in restoreView: the expanded
 * nodes as model keys, the tree column's scroll position and, if sorting is enabled, the sort
 * column by name plus its order. Keys and the name are matched against the model and columns again
 * at restore time, so they need not be the same objects or positions. restoreView blocks table
 * updates around re-expansion, re-sorting and scrolling. Both tree walks check that they run off
 * the event thread.
 */
package com.alvero.ak.table;

import com.alvero.util.MathUtil;
import com.alvero.util.EventThreadGuard;

import java.util.HashSet;

import javax.swing.BoundedRangeModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ExpandedStateRestorer<T> {
  @NotNull private final TreeTable<T> table;
  final int savedScroll;
  @NotNull final HashSet<Object> expandedNodes;
  @NotNull private final SortOrder sortOrder;
  @Nullable private final String sortColumnName;
  private final boolean sortEnabled;

  public ExpandedStateRestorer(@NotNull TreeTable<T> table, boolean sortEnabled) {
    this.table = table;
    final TreeScrollPane scrollPane = table.getTreeScrollPane();
    if (scrollPane != null) {
      // -1 marks that there was no scroll pane, which restoreView tests.
      savedScroll = scrollPane.getScrollBar(table.getTreeColumnIndex()).getModel().getValue();
    } else {
      savedScroll = -1;
    }

    this.expandedNodes = buildNodeSet();
    this.sortEnabled = sortEnabled;

    final ColumnModel<T> columnModel = table.getTableModel();

    if (sortEnabled) {
      final int sortedColumn = table.getSortedColumn();
      // An index outside the column range leaves the name null, and restoreView then falls back to
      // applyInitialSort.
      this.sortColumnName = (sortedColumn < 0 || sortedColumn >= columnModel.getColumnCount())
                            ? null : columnModel.getColumn(sortedColumn).myName;
      this.sortOrder = table.getColumnSortOrder(sortedColumn);
    } else {
      this.sortColumnName = null;
      this.sortOrder = SortOrder.UNSORTED;
    }
  }

  public void restoreView() {
    table.blockUpdates();
    try {
      expandNodes(expandedNodes);
      if (sortEnabled) {
        int columnIndex = -1;
        if (sortColumnName != null) {
          for (ColumnDefinition<T> column : table.getColumns()) {
            if (sortColumnName.equals(column.myName)) {
              columnIndex = column.getIndex();
              break;
            }
          }
        }

        // Also -1 when no current column carries the saved name.
        if (columnIndex != -1) {
          table.setColumnSort(columnIndex, sortOrder);
        } else {
          table.applyInitialSort();
        }
      }
      final TreeScrollPane scrollPane = table.getTreeScrollPane();
      if (scrollPane != null && savedScroll != -1) {
        final BoundedRangeModel model = scrollPane.getScrollBar(table.getTreeColumnIndex()).getModel();
        int value = savedScroll;
        final int extent = model.getExtent();
        final int max = model.getMaximum();
        // keep the restored position within the scrollable range
        if (value + extent >= max) {
          // Example: saved 900, extent 200, maximum 1000; 1100 reaches past the maximum, so the
          // value becomes 800.
          value = max - extent;
        }
        model.setValue(value);
      } else {
        MathUtil.reset();
      }
    } finally {
      table.unblockUpdates();
    }
  }

  private void collectNodes(@NotNull HashSet<Object> keys, @NotNull T element) {
    final TreeModel2<T> treeModel = table.getTreeModel();
    // A collapsed node ends the walk, so nothing below it is visited.
    if (!table.isPathExpanded(treeModel.getPath(element))) {
      return;
    }
    keys.add(treeModel.getKey(element));

    treeModel.collectChildKeys(keys, element);
    for (T e : treeModel.getChildren(element)) {
      collectNodes(keys, e);
    }
  }

  @NotNull
  private HashSet<Object> buildNodeSet() {
    EventThreadGuard.checkOffEventThread();
    final HashSet<Object> keys = new HashSet<>();
    Object[] roots = table.getTreeModel().getRoots();
    for (Object root : roots) {
      collectNodes(keys, (T) root);
    }

    return keys;
  }

  private void expandNodes(@NotNull HashSet<Object> keys) {
    EventThreadGuard.checkOffEventThread();
    // endBatch runs in finally so the batch is closed even if expansion throws.
    table.beginBatch();
    try {
      expandRecursive(keys, null);
    } finally {
      table.endBatch();
    }
  }

  /**
   * Expands a node first, then recurses only into children whose key was recorded; expandNodes
   * starts it with a null treeNode.
   */
  private void expandRecursive(HashSet<Object> keys, T treeNode) {
    final TreeModel2<T> treeModel = table.getTreeModel();
    table.getTree().expandPath(treeModel.getPath(treeNode));

    T[] children = treeModel.getChildren(treeNode);
    for (T child : children) {
      Object key = treeModel.getKey(child);
      if (keys.contains(key)) {
        expandRecursive(keys, child);
      }
    }
  }
}
