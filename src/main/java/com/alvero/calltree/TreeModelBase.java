package com.alvero.calltree;

import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.NodeFilter;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree model of TreeNode rows built on demand: subclasses give the root rows and the children
 * of a row, and the keys that identify rows across rebuilds.
 */
public abstract class TreeModelBase extends AbstractTreeModel<TreeNode> {
  @SuppressWarnings("unchecked")
  protected TreeModelBase(@Nullable NodeFilter filter) {
    super(TreeNode.EMPTY, filter);
  }

  @NotNull
  protected abstract Object[] getRootRows();

  @NotNull
  protected abstract Object[] getChildRows(@NotNull Object row);

  /**
   * Identifies the row across rebuilds; the row itself by default.
   */
  @NotNull
  public Object getRowKey(@NotNull Object row) {
    return row;
  }

  /**
   * Adds further keys standing for an expanded row; none by default.
   */
  public void addRowKeys(@NotNull HashSet set, @NotNull Object row) {
  }

  @NotNull
  @Override
  protected final TreeNode[] getElements() {
    return toNodes(getRootRows());
  }

  @NotNull
  @Override
  protected final TreeNode[] childrenOf(@NotNull TreeNode parent) {
    return toNodes(getChildRows(parent));
  }

  @NotNull
  @Override
  public final Object getKey(@NotNull TreeNode element) {
    return getRowKey(element);
  }

  @Override
  public final void collectChildKeys(@NotNull HashSet<Object> keys, @NotNull TreeNode element) {
    addRowKeys(keys, element);
  }

  @NotNull
  private static TreeNode[] toNodes(@NotNull Object[] rows) {
    if (rows instanceof TreeNode[]) return (TreeNode[]) rows;
    TreeNode[] result = new TreeNode[rows.length];
    System.arraycopy(rows, 0, result, 0, rows.length);
    return result;
  }
}
