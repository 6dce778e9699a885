package com.alvero.ak.table;

import com.alvero.ui.ClickableRenderer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the component that shows a cell's value in a tree table column.
 */
public interface CellEditorFactory<T> {
  enum Alignment {
    LEFT,
    CENTER,
    RIGHT,
    FILL
  }

  @NotNull
  JComponent createComponent(@NotNull CellContext<? extends T> context);

  @NotNull
  default Alignment getAlignment() {
    return Alignment.LEFT;
  }

  /**
   * Renders the context's value without showing it, so that its text can be read (export, search).
   */
  default void collect(@NotNull CellContext<? extends T> context) {
    createComponent(context);
  }

  /**
   * The renderer that answers hovers, clicks and tooltips on parts of the cell, or null.
   */
  @Nullable
  default ClickableRenderer<TreeTable<?>, ? super T> getRenderer() {
    return null;
  }
}
