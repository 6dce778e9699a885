/*
 * Holds what a tree table needs to know about one column: its name, optional comparator, value
 * getter, tooltip, current sort order and layout flags such as width, stretch, resizing and
 * visibility. Every public constructor goes through the private one, each picking an initial sort
 * order and stretchFlag. The index stays -1 until ColumnModel.addColumn sets it to the column's
 * position. userValue is an untyped slot that this class never reads.
 */
package com.alvero.ak.table;

import com.alvero.snapshot2.Metric;

import java.util.Comparator;

import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ColumnDefinition<T> {
  public final @NotNull String myName;
  private final @Nullable Comparator<? super T> comparator;
  private @NotNull SortOrder sortOrder;
  public final @NotNull CellEditorFactory<? super T> valueGetter;
  public @Nullable CellRenderer<T> cellRenderer;
  final @Nullable String tooltip;
  TableColumn tableColumn;
  public int stretchFlag;
  public int preferredWidth = -1;
  public boolean resizable = true;
  public boolean visible = true;
  private @Nullable Object userValue;
  private int index = -1;

  private ColumnDefinition(final @NotNull String name, final @Nullable Comparator<? super T> comparator,
                           final @NotNull CellEditorFactory<? super T> valueGetter, final @Nullable String tooltip,
                           final @NotNull SortOrder sortOrder, final int stretchFlag) {
    this.myName = name;
    this.comparator = comparator;
    this.valueGetter = valueGetter;
    this.tooltip = tooltip;
    this.sortOrder = sortOrder;
    this.stretchFlag = stretchFlag;
  }

  public ColumnDefinition(final @NotNull String name, final @Nullable Comparator<? super T> comparator,
                          final @NotNull CellEditorFactory<? super T> valueGetter) {
    // Without a tooltip the column sorts ascending first and gets stretchFlag 1. Every other
    // constructor gives stretchFlag 0.
    this(name, comparator, valueGetter, null, SortOrder.ASC, 1);
  }

  public ColumnDefinition(final @NotNull String name, final @Nullable Comparator<? super T> comparator,
                          final @NotNull CellEditorFactory<? super T> valueGetter, final @Nullable String tooltip) {
    // With a tooltip the first sort is descending.
    this(name, comparator, valueGetter, tooltip, SortOrder.DESC, 0);
  }

  public ColumnDefinition(final @NotNull String name, final @Nullable Comparator<? super T> comparator,
                          final @NotNull CellEditorFactory<? super T> valueGetter, final @Nullable String tooltip,
                          final @NotNull ColumnType type) {
    // TEXT columns start ascending, every other type descending.
    this(name, comparator, valueGetter, tooltip, type == ColumnType.TEXT ? SortOrder.ASC : SortOrder.DESC, 0);
  }

  public ColumnDefinition(final @NotNull Metric metric, final @Nullable Comparator<? super T> comparator,
                          final @NotNull CellEditorFactory<? super T> valueGetter) {
    // The metric supplies both the column name and its tooltip.
    this(metric.getName(), comparator, valueGetter, metric.getDescription(), SortOrder.DESC, 0);
  }

  public final @Nullable Comparator<? super T> getComparator() {
    return comparator;
  }

  public final @NotNull SortOrder getSortOrder() {
    return sortOrder;
  }

  public final void setSortOrder(final @NotNull SortOrder sortOrder) {
    this.sortOrder = sortOrder;
  }

  /**
   * Changes this instance and returns it for chaining; no copy is made, so everyone holding this
   * definition sees the new order.
   */
  public @NotNull ColumnDefinition<T> withSortOrder(final @NotNull SortOrder sortOrder) {
    setSortOrder(sortOrder);
    return this;
  }

  public final @Nullable Object getUserValue() {
    return userValue;
  }

  public final void setUserValue(@Nullable final Object userValue) {
    this.userValue = userValue;
  }

  public final int getIndex() {
    return index;
  }

  public final void setIndex(final int index) {
    this.index = index;
  }
}
