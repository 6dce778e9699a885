package com.alvero.ak.table;

import org.jetbrains.annotations.NotNull;

/**
 * Renderer of an ordinary (not tree) column.
 */
final class ComponentCellRenderer<T> extends BaseCellRenderer<T> {
  ComponentCellRenderer(final @NotNull TreeTable<T> table, final @NotNull CellEditorFactory<? super T> layout) {
    super(table, layout);
  }
}
