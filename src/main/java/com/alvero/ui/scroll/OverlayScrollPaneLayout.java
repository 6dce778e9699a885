package com.alvero.ui.scroll;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;

/**
 * Lays the scroll bars over the edges of the viewport instead of beside it, so the view keeps the
 * pane's full size.
 */
public final class OverlayScrollPaneLayout extends ScrollPaneLayout.UIResource {
  @Override
  public void layoutContainer(final Container parent) {
    super.layoutContainer(parent);
    final JScrollPane pane = (JScrollPane)parent;
    if (viewport == null) return;
    final Insets insets = pane.getInsets();
    final Rectangle area = new Rectangle(insets.left, insets.top, pane.getWidth() - insets.left - insets.right,
                                         pane.getHeight() - insets.top - insets.bottom);
    if (colHead != null && colHead.isVisible()) {
      final int h = colHead.getPreferredSize().height;
      area.y += h;
      area.height -= h;
    }
    if (rowHead != null && rowHead.isVisible()) {
      final int w = rowHead.getPreferredSize().width;
      if (pane.getComponentOrientation().isLeftToRight()) area.x += w;
      area.width -= w;
    }
    viewport.setBounds(area);
    if (vsb != null && vsb.isVisible()) {
      final int w = vsb.getPreferredSize().width;
      vsb.setBounds(area.x + area.width - w, area.y, w, area.height);
      // Lower indexes paint on top; the bar must lie over the viewport.
      if (pane.getComponentZOrder(vsb) != 0) pane.setComponentZOrder(vsb, 0);
    }
    if (hsb != null && hsb.isVisible()) {
      final int h = hsb.getPreferredSize().height;
      hsb.setBounds(area.x, area.y + area.height - h, area.width, h);
      if (pane.getComponentZOrder(hsb) != 0) pane.setComponentZOrder(hsb, 0);
    }
  }
}
