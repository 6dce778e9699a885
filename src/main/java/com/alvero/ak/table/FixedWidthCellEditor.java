package com.alvero.ak.table;

import org.jetbrains.annotations.NotNull;

/**
 * Editor of an ordinary column: the component fills the cell.
 */
final class FixedWidthCellEditor<T> extends ElementEditor<T> {
  FixedWidthCellEditor(final @NotNull TreeTable<T> table, final @NotNull CellRenderer<T> renderer, final int modelColumn) {
    super(table, renderer);
  }

  @Override
  protected int componentWidth(final int viewportWidth) {
    return viewportWidth;
  }
}
