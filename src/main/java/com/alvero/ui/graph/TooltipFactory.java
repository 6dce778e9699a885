package com.alvero.ui.graph;

import com.alvero.ui.ClickableRenderer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the tooltip of a flame graph cell.
 */
public interface TooltipFactory<T> {
  @NotNull
  JComponent createComponent(@NotNull CellInfo<? extends T> row);

  /**
   * Answers clicks on the links of a cell in place of the cell renderer, or null.
   */
  @Nullable
  ClickableRenderer<GraphView<?>, T> getNodeHandler();
}
