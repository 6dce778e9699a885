package com.alvero.ak.table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree model that also owns the columns its tree table shows and decides which cells can be
 * edited.
 */
public abstract class AbstractTreeModel<T> extends TreeModel2<T> {
  private final @NotNull ColumnModel<T> columns = new ColumnModel<>();

  protected AbstractTreeModel(final @NotNull T[] elementArray) {
    super(elementArray);
  }

  protected AbstractTreeModel(final @NotNull T[] elementArray, final @Nullable NodeFilter<T> filter) {
    super(elementArray, filter);
  }

  public final @NotNull ColumnModel<T> getColumnModel() {
    return columns;
  }

  public final @NotNull ColumnDefinition<T> addColumn(final @NotNull ColumnDefinition<T> column) {
    return columns.addColumn(column);
  }

  /**
   * Adds the column and makes it the sort column.
   */
  public final @NotNull ColumnDefinition<T> addSortedColumn(final @NotNull ColumnDefinition<T> column) {
    columns.addColumnAsSort(column);
    return column;
  }

  public final void setSortColumn(final @Nullable ColumnDefinition<T> column) {
    columns.setSortColumn(column);
  }

  public boolean isEditable(final @NotNull T element, final int column) {
    return false;
  }

  /**
   * Receives the value an editor produced for the element's cell in the given model column.
   */
  public void setValue(final @NotNull T element, final int column, final @NotNull Object value) {
    throw new UnsupportedOperationException();
  }
}
