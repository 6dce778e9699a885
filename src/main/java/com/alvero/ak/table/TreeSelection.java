package com.alvero.ak.table;

import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One selection shared by the tree and the table of a tree table. It is kept as tree paths; the
 * table's row view of it is derived from the tree's rows.
 */
abstract class TreeSelection extends DefaultTreeSelectionModel implements ListSelectionModel {
  protected final @NotNull JTree tree;
  private int updateDepth;
  private boolean pendingChange;
  private boolean keepSelection;
  private boolean adjusting;
  private boolean changedWhileAdjusting;
  private int anchorRow = -1;

  protected TreeSelection(final @NotNull JTree tree, final int mode) {
    this.tree = tree;
    super.setSelectionMode(mode);
  }

  /**
   * Selects a row as a click does: toggle adds or removes it, extend selects from the anchor.
   */
  abstract void select(int row, boolean toggle, boolean extend);

  final @Nullable TreePath pathForRow(final int row) {
    return tree.getPathForRow(row);
  }

  final void setAnchorRow(final int row) {
    anchorRow = row;
  }

  /**
   * Selection events are held back until the outermost endUpdate, which sends one if needed.
   */
  final void beginUpdate() {
    updateDepth++;
  }

  final void endUpdate() {
    updateDepth--;
    if (updateDepth == 0 && pendingChange) {
      pendingChange = false;
      fireListChanged();
    }
  }

  final void runKeepingSelection(final @NotNull Runnable runnable) {
    final boolean old = keepSelection;
    keepSelection = true;
    try {
      runnable.run();
    } finally {
      keepSelection = old;
    }
  }

  @Override
  public void clearSelection() {
    if (keepSelection) return;
    super.clearSelection();
  }

  @Override
  protected void fireValueChanged(final TreeSelectionEvent e) {
    super.fireValueChanged(e);
    if (adjusting) {
      changedWhileAdjusting = true;
    }
    if (updateDepth > 0) {
      pendingChange = true;
    } else {
      fireListChanged();
    }
  }

  private void fireListChanged() {
    final ListSelectionEvent event = new ListSelectionEvent(this, 0, Math.max(0, tree.getRowCount() - 1), adjusting);
    final Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ListSelectionListener.class) {
        ((ListSelectionListener)listeners[i + 1]).valueChanged(event);
      }
    }
  }

  final void selectRows(final int from, final int to, final boolean add) {
    final int min = Math.max(0, Math.min(from, to));
    final int max = Math.min(tree.getRowCount() - 1, Math.max(from, to));
    if (max < min) return;
    final TreePath[] paths = new TreePath[max - min + 1];
    for (int row = min; row <= max; row++) {
      paths[row - min] = tree.getPathForRow(row);
    }
    if (add) {
      addSelectionPaths(paths);
    } else {
      setSelectionPaths(paths);
    }
  }

  // ListSelectionModel, in rows

  @Override
  public void setSelectionInterval(final int index0, final int index1) {
    if (getSelectionMode() == SINGLE_TREE_SELECTION) {
      selectRows(index1, index1, false);
    } else {
      selectRows(index0, index1, false);
    }
    anchorRow = index0;
  }

  @Override
  public void addSelectionInterval(final int index0, final int index1) {
    selectRows(index0, index1, getSelectionMode() != SINGLE_TREE_SELECTION);
    anchorRow = index0;
  }

  @Override
  public void removeSelectionInterval(final int index0, final int index1) {
    for (int row = Math.min(index0, index1); row <= Math.max(index0, index1); row++) {
      final TreePath path = tree.getPathForRow(row);
      if (path != null) removeSelectionPath(path);
    }
  }

  @Override
  public int getMinSelectionIndex() {
    return getMinSelectionRow();
  }

  @Override
  public int getMaxSelectionIndex() {
    return getMaxSelectionRow();
  }

  @Override
  public boolean isSelectedIndex(final int index) {
    return isRowSelected(index);
  }

  @Override
  public int getAnchorSelectionIndex() {
    return anchorRow;
  }

  @Override
  public void setAnchorSelectionIndex(final int index) {
    anchorRow = index;
  }

  @Override
  public int getLeadSelectionIndex() {
    return getLeadSelectionRow();
  }

  /**
   * The lead follows the tree selection; JTable's resets of it are ignored.
   */
  @Override
  public void setLeadSelectionIndex(final int index) {
  }

  /**
   * Rows are derived from the tree, so inserted and removed table rows need no bookkeeping.
   */
  @Override
  public void insertIndexInterval(final int index, final int length, final boolean before) {
  }

  @Override
  public void removeIndexInterval(final int index0, final int index1) {
  }

  @Override
  public void setValueIsAdjusting(final boolean valueIsAdjusting) {
    if (adjusting == valueIsAdjusting) return;
    adjusting = valueIsAdjusting;
    // As in DefaultListSelectionModel, the end of adjusting is announced only if something changed.
    if (!valueIsAdjusting && changedWhileAdjusting) {
      changedWhileAdjusting = false;
      fireListChanged();
    }
  }

  @Override
  public boolean getValueIsAdjusting() {
    return adjusting;
  }

  @Override
  public void addListSelectionListener(final ListSelectionListener listener) {
    listenerList.add(ListSelectionListener.class, listener);
  }

  @Override
  public void removeListSelectionListener(final ListSelectionListener listener) {
    listenerList.remove(ListSelectionListener.class, listener);
  }
}
