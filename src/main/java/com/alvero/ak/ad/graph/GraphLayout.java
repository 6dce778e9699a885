/*
 * Gives each child that is neither the header nor the chart's south component the same rectangle:
 * the full inner width, from under the visible header down to the top of the visible footer.
 * Preferred and minimum sizes stack the heights of all visible children and take the widest of
 * them, matching that top-to-bottom arrangement.
 */
package com.alvero.ak.ad.graph;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lays a chart out top to bottom: the header (if any) at its preferred height, the chart's footer
 * at its preferred height at the bottom, and the graph in the space between. Constraints are
 * ignored.
 */
public final class GraphLayout implements LayoutManager2 {
  @NotNull
  private final Chart<?> chart;
  @Nullable
  private final GraphHeader header;

  public GraphLayout(@NotNull Chart<?> chart, @Nullable GraphHeader header) {
    this.chart = chart;
    this.header = header;
  }

  private boolean isEdge(@NotNull Component c) {
    // Compared by identity, and the footer is read from the chart on each call, so a footer
    // swapped in by setFooter is known without telling the layout.
    return c == header || c == chart.getSouthComponent();
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int x = insets.left;
    int width = parent.getWidth() - insets.left - insets.right;
    int top = insets.top;
    int bottom = parent.getHeight() - insets.bottom;
    if (header != null && header.isVisible()) {
      int h = header.getPreferredSize().height;
      header.setBounds(x, top, width, h);
      top += h;
    }
    Component footer = chart.getSouthComponent();
    if (footer != null && footer.isVisible()) {
      // The footer gets at most the height left under the header: inner height 100, header 30,
      // footer wanting 90 gives the footer 70 and the graph 0.
      int h = Math.min(footer.getPreferredSize().height, Math.max(0, bottom - top));
      footer.setBounds(x, bottom - h, width, h);
      bottom -= h;
    }
    for (Component c : parent.getComponents()) {
      if (!isEdge(c)) {
        // The clamp to 0 keeps the height from going negative when header, footer or insets take
        // more than the parent's height.
        c.setBounds(x, top, width, Math.max(0, bottom - top));
      }
    }
  }

  /**
   * Header and footer are counted here like any other visible child, since they are stacked with
   * the graph.
   */
  private Dimension size(@NotNull Container parent, boolean preferred) {
    int width = 0;
    int height = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) {
        continue;
      }
      Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
      width = Math.max(width, d.width);
      height += d.height;
    }
    Insets insets = parent.getInsets();
    return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return size(parent, true);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return size(parent, false);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * Roles come from identity at each layout, so adding and removing need no bookkeeping.
   */
  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  /**
   * No sizes are cached, so there is nothing to clear.
   */
  @Override
  public void invalidateLayout(Container target) {
  }
}
