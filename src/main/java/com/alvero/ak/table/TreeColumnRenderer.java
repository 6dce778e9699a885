/*
 * Draws the tree column by painting the table's hidden JTree into each cell, shifted so that the
 * cell's row shows. The hidden tree gets its node components from NodeRenderer, which fills the
 * shared nodeContext and asks the column factory. computeLeft and measure add the row's tree
 * indent (nodeX), so the content start and the preferred width include the handles and
 * indentation.
 */
package com.alvero.ak.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;

/**
 * Renderer of the tree column: it paints the table's hidden tree, moved so that the cell's row
 * shows, with the expand handles and indentation of the tree and the column's component as node.
 */
final class TreeColumnRenderer<T> extends BaseCellRenderer<T> {
  private final @NotNull CellContext<T> nodeContext = new CellContext<>();

  TreeColumnRenderer(final @NotNull TreeTable<T> table, final @NotNull CellEditorFactory<? super T> layout) {
    super(table, layout);
    final JTree tree = table.getTree();
    tree.setOpaque(false);
    tree.setCellRenderer(new NodeRenderer());
  }

  private int nodeX() {
    // A negative row, or a row the tree has no bounds for, counts as no indent.
    final Rectangle bounds = row >= 0 ? table.getTree().getRowBounds(row) : null;
    return bounds != null ? bounds.x : 0;
  }

  @Override
  int computeLeft() {
    return PADDING.left - getOffset() + nodeX();
  }

  @Override
  protected int measure() {
    // With no content the column asks for no width.
    return content != null ? PADDING.left + nodeX() + content.getPreferredSize().width + PADDING.right : 0;
  }

  @Override
  protected void paintContent(final @NotNull Graphics g) {
    final JTree tree = table.getTree();
    final int x = PADDING.left - getOffset();
    // The tree moves up by whole rows: row 3 at height 20 gives y = -60, so row 3 lands at the
    // cell's top.
    final int y = -row * table.getRowHeight();
    // The width adds the horizontal offset, because x shifts the tree left by that amount.
    tree.setBounds(0, 0, getWidth() + getOffset(), table.getHeight());
    tree.setForeground(getForeground());
    // The translation is made on a copy so it does not reach the caller's Graphics, and the copy
    // is disposed even if painting throws.
    final Graphics g2 = g.create();
    try {
      g2.translate(x, y);
      tree.paint(g2);
    } finally {
      g2.dispose();
    }
  }

  /**
   * Makes the node components of the hidden tree from the column's factory.
   */
  private final class NodeRenderer implements TreeCellRenderer {
    private final @NotNull JLabel empty = new JLabel();

    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded,
                                                  final boolean leaf, final int row, final boolean hasFocus) {
      final T element = table.getTreeModel().toElement(value);
      // The Swing root object maps to no element and is drawn as an empty label.
      if (element == null) return empty;
      nodeContext.set(element, selected, row, table.getEventRouter().dispatcher);
      final JComponent component = layout.createComponent(nodeContext);
      component.setForeground(TreeColumnRenderer.this.getForeground());
      return component;
    }
  }
}
