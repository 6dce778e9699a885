package com.alvero.ak.table;

import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The table side of a tree table: one row per visible tree row, and every column's value is the
 * row's tree node. Expansion and model changes of the tree are passed on as table changes, which
 * keep the tree's (path based) selection.
 */
final class ElementTableModel<T> extends AbstractTableModel implements TreeExpansionListener, TreeModelListener {
  private final @NotNull TreeTable<T> table;
  private final @NotNull JTree tree;

  ElementTableModel(final @NotNull TreeTable<T> table) {
    this.table = table;
    this.tree = table.getTree();
    tree.addTreeExpansionListener(this);
    tree.getModel().addTreeModelListener(this);
  }

  void detachExpansionListener() {
    tree.removeTreeExpansionListener(this);
    tree.getModel().removeTreeModelListener(this);
  }

  @Override
  public int getRowCount() {
    return tree.getRowCount();
  }

  @Override
  public int getColumnCount() {
    return table.getTableModel().getColumnCount();
  }

  @Override
  public String getColumnName(final int column) {
    return table.getTableModel().getColumn(column).myName;
  }

  @Override
  public @Nullable Object getValueAt(final int row, final int column) {
    final TreePath path = tree.getPathForRow(row);
    return path != null ? path.getLastPathComponent() : null;
  }

  private @Nullable AbstractTreeModel<T> getEditableModel() {
    final TreeModel2<T> model = table.getTreeModel();
    return model instanceof AbstractTreeModel ? (AbstractTreeModel<T>)model : null;
  }

  @Override
  public boolean isCellEditable(final int row, final int column) {
    final AbstractTreeModel<T> model = getEditableModel();
    if (model == null || table.getTableModel().getColumn(column).cellRenderer == null) return false;
    final T element = table.getRowObject(row);
    return element != null && model.isEditable(element, column);
  }

  @Override
  public void setValueAt(final Object value, final int row, final int column) {
    final AbstractTreeModel<T> model = getEditableModel();
    final T element = table.getRowObject(row);
    if (model == null || element == null || value == null) return;
    model.setValue(element, column, value);
    model.nodeChanged(element);
  }

  /**
   * JTable clears its selection on a change of all rows; a tree table keeps it, since rows are
   * selected by their tree paths.
   */
  @Override
  public void fireTableChanged(final TableModelEvent e) {
    final ListSelectionModel selection = table.getSelectionModel();
    if (selection instanceof TreeSelection) {
      ((TreeSelection)selection).runKeepingSelection(() -> super.fireTableChanged(e));
    } else {
      super.fireTableChanged(e);
    }
  }

  /**
   * Inside an expansion batch only the final root notification refreshes the rows.
   */
  @Override
  public void treeExpanded(final TreeExpansionEvent event) {
    if (!table.isBatching()) fireTableDataChanged();
  }

  @Override
  public void treeCollapsed(final TreeExpansionEvent event) {
    if (!table.isBatching()) fireTableDataChanged();
  }

  @Override
  public void treeNodesChanged(final TreeModelEvent e) {
    fireTableDataChanged();
  }

  @Override
  public void treeNodesInserted(final TreeModelEvent e) {
    fireTableDataChanged();
  }

  @Override
  public void treeNodesRemoved(final TreeModelEvent e) {
    fireTableDataChanged();
  }

  @Override
  public void treeStructureChanged(final TreeModelEvent e) {
    fireTableDataChanged();
  }
}
