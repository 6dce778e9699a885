/*
 * Publishes the selected row's data to the context system under four DataKeys on a Swing view. The
 * constructor calls installHandlers, which binds each key to a method reference. Each key
 * therefore yields a value computed only when it is queried. Every getter starts from
 * getSelectedRow and pulls out either a CallFrame, a CallNodeData with its method, or the row's
 * thread. The base getSelectedRow and getRowInfo return null, so every key yields null until a
 * subclass overrides them.
 */
package com.alvero.calltree;

import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ProfiledThread;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RowAccessor<ViewType extends JComponent> {
  @NotNull
  protected final ViewType view;

  /**
   * installHandlers runs during construction, before any subclass field initializers. That is only
   * safe because it stores method references rather than calling the getters.
   */
  public RowAccessor(@NotNull ViewType treeTable) {
    this.view = treeTable;

    installHandlers();
  }

  protected void installHandlers() {
    ContextUtil.putValue(view, DataKeys.NodeKey, this::getObjectHandle);
    ContextUtil.putValue(view, DataKeys.ValueKey, this::getObjectInfo);
    ContextUtil.putValue(view, DataKeys.ScopeKey, this::getCallNode);
    ContextUtil.putValue(view, DataKeys.MarkerKey, this::getNodeValue);
  }

  @Nullable
  protected TreeNode getSelectedRow() {
    return null;
  }

  @Nullable
  protected MethodInfo getRowInfo() {
    return null;
  }

  @Nullable
  public CallFrame getObjectHandle() {
    final TreeNode node = getSelectedRow();
    if (node == null) {
      return null;
    }

    if (node.userObject instanceof CallFrame) {
      return (CallFrame)node.userObject;
    }

    return null;
  }

  /**
   * A row-specific MethodInfo from getRowInfo wins. Otherwise the method comes from the selected
   * row's CallNodeData.
   */
  @Nullable
  public MethodInfo getObjectInfo() {
    final MethodInfo value = getRowInfo();
    if (value != null) {
      return value;
    }

    final CallNodeData data = getCallNode();
    return data != null
           ? data.method
           : null;
  }

  @Nullable
  public CallNodeData getCallNode() {
    final TreeNode node = getSelectedRow();
    if (node == null) {
      return null;
    }

    if (node.userObject instanceof CallNodeData) {
      return (CallNodeData)node.userObject;
    }

    return null;
  }

  @Nullable
  public ProfiledThread getNodeValue() {
    final TreeNode node = getSelectedRow();
    if (node == null) {
      return null;
    }

    return node.thread;
  }

}
