package com.alvero.ui;

import com.alvero.ak.table.TreeTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the objects of the row selected in a table available as an IncomingRef.
 */
public abstract class ReferrerProvider<T> {
  @NotNull private final TreeTable<T> table;

  protected ReferrerProvider(@NotNull TreeTable<T> table) {
    this.table = table;
  }

  /**
   * The objects of the row, or null when the row offers none.
   */
  @Nullable
  protected abstract IncomingRef createEntry(@NotNull T row);

  /**
   * The objects of the selected row; null when nothing is selected.
   */
  @Nullable
  public final IncomingRef current() {
    T row = table.getSelectedObject();
    return row == null ? null : createEntry(row);
  }
}
