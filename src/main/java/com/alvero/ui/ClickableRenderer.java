package com.alvero.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A rendered cell with hot spots (links): C is the component showing it, T the rendered element.
 * Coordinates are relative to the rendered cell.
 */
public interface ClickableRenderer<C, T> {
  /**
   * The index of the hot spot at the point, or -1.
   */
  int hoverIndexAt(int x, int y);

  @Nullable
  Object tooltipAt(int x, int y);

  void onClick(@NotNull C component, @NotNull T element, int index);
}
