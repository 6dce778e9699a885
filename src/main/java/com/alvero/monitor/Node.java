package com.alvero.monitor;

import com.alvero.ui.TextBuilder;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row of the "Monitor Applications" tree: a group, a process, a status or error line. Rows sort
 * by sort order first, then by compareByName within one order.
 */
public abstract class Node implements Comparable {
  static final Node[] NO_NODES = new Node[0];

  abstract @NotNull Node[] getChildNodes(@NotNull ListContext context);

  abstract void render(@NotNull CellContext<? extends Node> context, @NotNull TextBuilder builder);

  /**
   * Identifies the row across refreshes, to keep it selected and expanded.
   */
  abstract @NotNull String getId();

  int getSortOrder() {
    return 0;
  }

  public int compareByName(@NotNull Node node) {
    return 0;
  }

  /**
   * The actions of the row's context menu.
   */
  void addActions(@NotNull ActionGroup actions) {
  }

  /**
   * The row is opened: double-clicked, Enter pressed or its link clicked. Options are the agent's
   * startup options when a process is attached with them, otherwise null.
   */
  void onSelected(@Nullable String options) {
  }

  /**
   * The Delete key on the row.
   */
  public void onPress(@NotNull TreeTable treeTable) {
  }

  /**
   * A hook for dragging the row; the tree has no drag and drop, so it does nothing.
   */
  public void onDrag(@NotNull TreeTable treeTable) {
  }

  /**
   * Alt+Enter on the row.
   */
  public void onRelease(@NotNull TreeTable treeTable) {
  }

  @Override
  public int compareTo(@NotNull Object o) {
    Node node = (Node) o;
    int order = Integer.compare(getSortOrder(), node.getSortOrder());
    return order != 0 ? order : compareByName(node);
  }
}
