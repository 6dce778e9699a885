package com.alvero.ak.table;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a cell is rendered for: the row's element and state going in, and what the renderer
 * offers back (tooltip text, search text, a double-click task).
 */
public final class CellContext<T> {
  @SuppressWarnings("NullableProblems")
  public @NotNull T value;
  public boolean selected;
  public int rowIndex = -1;
  /**
   * The hot spot under the pointer in this cell, or -1.
   */
  public int index = -1;
  /**
   * The row is under the pointer: links and hints are shown.
   */
  public boolean linkable;
  /**
   * The cell is rendered to answer a tooltip request.
   */
  public boolean forTooltip;
  public @Nullable String tooltipText;
  /**
   * The cell is rendered for the table search, which reads searchAction.
   */
  public boolean searchable;
  public @Nullable FullTextSearchAction searchAction;
  /**
   * The cell is rendered for a double click; a renderer may then register clickTask.
   */
  public boolean clickMode;
  public @Nullable Task clickTask;
  public @Nullable EventRouter.Dispatcher dispatcher;

  public CellContext() {
  }

  /**
   * Points the context at a row and clears what a previous rendering offered back. A row under
   * the pointer of the dispatcher's table is linkable.
   */
  public void set(final @NotNull T value, final boolean selected, final int rowIndex, final @Nullable EventRouter.Dispatcher dispatcher) {
    this.value = value;
    this.selected = selected;
    this.rowIndex = rowIndex;
    this.dispatcher = dispatcher;
    linkable = dispatcher != null && rowIndex >= 0 && dispatcher.isHoverRow(rowIndex);
    tooltipText = null;
    searchAction = null;
    clickTask = null;
  }
}
