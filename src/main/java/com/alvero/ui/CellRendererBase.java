package com.alvero.ui;

import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.TreeTable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree table column renderer that draws the cell's value as styled text; subclasses append the
 * parts for one value in render. Parts made links with addLink are hot spots: clicking one runs
 * performAction.
 */
public abstract class CellRendererBase<T> extends TextBuilder implements CellEditorFactory<T>, ClickableRenderer<TreeTable<?>, T> {
  protected CellRendererBase() {
    super(LabelKind.RENDERER);
  }

  protected abstract void render(@NotNull CellContext<? extends T> context);

  @Override
  public @NotNull JComponent createComponent(@NotNull CellContext<? extends T> context) {
    collect(context);
    return this;
  }

  @Override
  public void collect(@NotNull CellContext<? extends T> context) {
    reset();
    render(context);
  }

  @Override
  public @Nullable ClickableRenderer<TreeTable<?>, ? super T> getRenderer() {
    return this;
  }

  @Override
  public int hoverIndexAt(int x, int y) {
    int index = indexAt(x, y);
    return index != -1 && isLink(index) ? index : -1;
  }

  @Override
  public @Nullable Object tooltipAt(int x, int y) {
    return linkTooltipAt(x, y);
  }

  @Override
  public void onClick(@NotNull TreeTable<?> table, @NotNull T element, int index) {
    performAction(table, element);
  }

  /**
   * Runs when a link of the element's cell is clicked.
   */
  protected void performAction(@NotNull TreeTable<?> table, @NotNull T value) {
  }
}
