/*
 * Builds a tooltip part for a node by passing a shared CellContext, marked for tooltip use, to a
 * column's cell renderer. The same context object is refilled on every call.
 */
package com.alvero.ui.graph;

import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ui.ClickableRenderer;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tooltip part that shows the node's value in a tree table column, drawn by the column's
 * renderer.
 */
public final class ColumnTooltipFactory<T> implements TooltipFactory<T> {
  @NotNull
  private final CellEditorFactory<? super T> renderer;
  @NotNull
  private final CellContext<T> context = new CellContext<>();

  public ColumnTooltipFactory(@NotNull CellEditorFactory<? super T> renderer) {
    this.renderer = renderer;
  }

  @NotNull
  @Override
  public JComponent createComponent(@NotNull CellInfo<? extends T> row) {
    // The context is reset to this row's value before each use, so nothing from the previous node
    // carries over.
    context.set(row.value, false, -1, null);
    context.forTooltip = true;
    return renderer.createComponent(context);
  }

  @Nullable
  @Override
  public ClickableRenderer<GraphView<?>, T> getNodeHandler() {
    // This part has no clickable regions.
    return null;
  }
}
