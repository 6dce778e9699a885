/*
 * Keeps the ordered columns of a table and which of them is the sort column. addColumn numbers
 * each column by its position, so the third one added gets index 2, and the first one added
 * becomes the sort column until another is chosen.
 */
package com.alvero.ak.table;

import com.alvero.util.Checks;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColumnModel<ElementType> {
  private final @NotNull ArrayList<ColumnDefinition<ElementType>> columns = new ArrayList<>();
  private @Nullable ColumnDefinition<ElementType> sortColumn;

  public final ColumnDefinition<ElementType> addColumn(@NotNull final ColumnDefinition<ElementType> column) {
    // ColumnDefinition declares no equals, so this is an identity check.
    if (columns.contains(column)) {
      throw new IllegalArgumentException("Cannot add column twice; " + column);
    }
    column.setIndex(columns.size());
    columns.add(column);
    if (sortColumn == null) {
      setSortColumn(column);
    }
    return column;
  }

  public final void addColumnAsSort(@NotNull final ColumnDefinition<ElementType> column) {
    addColumn(column);
    setSortColumn(column);
  }

  /**
   * Returns the live list; the wildcard type keeps callers from adding definitions to it.
   */
  public final @NotNull ArrayList<? extends ColumnDefinition<ElementType>> getColumns() {
    return columns;
  }

  public final int getColumnCount() {
    return columns.size();
  }

  public final @NotNull ColumnDefinition<ElementType> getColumn(final int index) {
    return columns.get(index);
  }

  public final @Nullable ColumnDefinition<ElementType> getSortColumn() {
    return sortColumn;
  }

  public final void setSortColumn(@Nullable final ColumnDefinition<ElementType> sortColumn) {
    // Only null or a column already in the list passes.
    if (sortColumn != null && !columns.contains(sortColumn)) {
      Checks.fail();
    }
    this.sortColumn = sortColumn;
  }
}
