package com.alvero.ak.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Paints one cell of a tree table column: the row background, then the component the column's
 * factory makes for the row's element. It also measures the widest content it has painted since
 * the last reset, and shifts the content left by the column's offset.
 */
abstract class BaseCellRenderer<T> extends JComponent implements TableCellRenderer {
  static final @NotNull Insets PADDING = new Insets(0, 4, 0, 4);

  protected final @NotNull TreeTable<T> table;
  final @NotNull CellEditorFactory<T> layout;
  protected final @NotNull CellContext<T> context = new CellContext<>();
  protected final @NotNull CellRendererPane rendererPane = new CellRendererPane();
  protected @Nullable JComponent content;
  protected int row = -1;
  private int cellWidth;
  private int contentWidth;
  private int offset;

  @SuppressWarnings("unchecked")
  BaseCellRenderer(final @NotNull TreeTable<T> table, final @NotNull CellEditorFactory<? super T> layout) {
    this.table = table;
    this.layout = (CellEditorFactory<T>)layout;
    add(rendererPane);
  }

  final int getContentWidth() {
    return contentWidth;
  }

  final void resetContentWidth() {
    contentWidth = 0;
  }

  final int getOffset() {
    return offset;
  }

  final void setOffset(final int offset) {
    this.offset = offset;
  }

  /**
   * Where the content starts in the cell (before the offset shift, for the tree column after
   * its handle and indent).
   */
  int computeLeft() {
    final int width = content != null ? content.getPreferredSize().width : 0;
    switch (layout.getAlignment()) {
      case RIGHT:
        return Math.max(PADDING.left, cellWidth - PADDING.right - width) - offset;
      case CENTER:
        return Math.max(PADDING.left, (cellWidth - width) / 2) - offset;
      default:
        return PADDING.left - offset;
    }
  }

  int computeTop() {
    return PADDING.top;
  }

  /**
   * The width the content of the current row needs, padding included.
   */
  protected int measure() {
    return content != null ? PADDING.left + content.getPreferredSize().width + PADDING.right : 0;
  }

  @Override
  public Component getTableCellRendererComponent(final JTable jTable, final Object value, final boolean isSelected, final boolean hasFocus,
                                                 final int row, final int column) {
    this.row = row;
    cellWidth = jTable.getColumnModel().getColumn(column).getWidth();
    final T element = table.getTreeModel().toElement(value);
    content = null;
    if (element != null) {
      context.set(element, isSelected, row, table.getEventRouter().dispatcher);
      content = layout.createComponent(context);
    }
    contentWidth = Math.max(contentWidth, measure());
    setBackground(table.getRowBackground(row, isSelected));
    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    setFont(table.getFont());
    return this;
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(measure(), table.getRowHeight());
  }

  @Override
  protected void paintComponent(final Graphics g) {
    final Color background = getBackground();
    if (background != null) {
      g.setColor(background);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    paintContent(g);
  }

  protected void paintContent(final @NotNull Graphics g) {
    final JComponent c = content;
    if (c == null) return;
    c.setForeground(getForeground());
    final int width = layout.getAlignment() == CellEditorFactory.Alignment.FILL
                      ? getWidth() - PADDING.left - PADDING.right : c.getPreferredSize().width;
    rendererPane.paintComponent(g, c, this, computeLeft(), computeTop(), width, getHeight() - PADDING.top - PADDING.bottom, true);
  }

  // A renderer is only stamped, never shown: skip the bookkeeping JComponent would do.
  @Override
  public void invalidate() {
  }

  @Override
  public void validate() {
  }

  @Override
  public void revalidate() {
  }

  @Override
  public void repaint(final long tm, final int x, final int y, final int width, final int height) {
  }
}
