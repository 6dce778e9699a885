package com.alvero.ui.table;

import com.alvero.ak.table.TreeModel2;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A flat table model whose rows are the items a subclass gives.
 */
public abstract class ArrayTableModel<T> extends TreeModel2<T> {
  /**
   * @param elementArray an empty array of the row type
   */
  protected ArrayTableModel(@NotNull T[] elementArray) {
    super(elementArray);
  }

  /**
   * The rows, in order; each must be of the row type.
   */
  @NotNull
  protected abstract Object[] getItems();

  @NotNull
  @Override
  @SuppressWarnings("unchecked")
  protected final T[] getElements() {
    Object[] items = getItems();
    return Arrays.copyOf(items, items.length, (Class<? extends T[]>) elementArray.getClass());
  }
}
