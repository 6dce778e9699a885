package com.alvero.ui;

import com.alvero.ak.table.TreeTable;

import org.jetbrains.annotations.NotNull;

/**
 * The common look of the heap trees: the expand and collapse icons, no tree lines, and handles on
 * the top-level rows when asked for.
 */
public final class TreeSupport {
  @NotNull public static final TreeSupport DEFAULT = new TreeSupport();

  public void install(@NotNull TreeTable<?> tree, boolean rootHandles) {
    tree.setExpandIcon(Icons.expandIcon);
    tree.setCollapseIcon(Icons.collapseIcon);
    tree.setTreeLinesVisible(false);
    tree.setRootHandlesVisible(rootHandles);
  }
}
