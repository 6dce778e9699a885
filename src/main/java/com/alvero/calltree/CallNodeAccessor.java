/*
 * Adapts a tree table to the row-accessor base by reading its selected object and returning it as
 * a tree node or as method info, or null when the selection has another type.
 */
package com.alvero.calltree;

import com.alvero.ak.table.TreeTable;
import com.alvero.snapshot2.MethodInfo;

import org.jetbrains.annotations.NotNull;

public class CallNodeAccessor extends RowAccessor<TreeTable<?>> {
  public CallNodeAccessor(@NotNull TreeTable<?> treeTable) {
    super(treeTable);
  }

  @Override
  protected final TreeNode getSelectedRow() {
    Object value = view.getSelectedObject();
    return value instanceof TreeNode ? (TreeNode)value : null;
  }

  @Override
  protected final MethodInfo getRowInfo() {
    Object value = view.getSelectedObject();
    return value instanceof MethodInfo ? (MethodInfo)value : null;
  }
}
