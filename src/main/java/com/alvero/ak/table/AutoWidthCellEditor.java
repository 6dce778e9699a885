package com.alvero.ak.table;

import org.jetbrains.annotations.NotNull;

/**
 * Editor of the tree column: the component keeps its preferred width, like the node it covers.
 */
final class AutoWidthCellEditor<T> extends ElementEditor<T> {
  AutoWidthCellEditor(final @NotNull TreeTable<T> table, final @NotNull CellRenderer<T> renderer) {
    super(table, renderer);
  }

  @Override
  protected int componentWidth(final int viewportWidth) {
    return component != null ? component.getPreferredSize().width : viewportWidth;
  }
}
