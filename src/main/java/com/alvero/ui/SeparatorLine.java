/*
 * Paints a one-pixel vertical line in the theme's separator colour at the component's left inset,
 * running from the top inset to the bottom inset. Its preferred and minimum width is one pixel
 * plus the horizontal insets. setColor rejects null and replaces the colour used by later paints.
 */
package com.alvero.ui;

import com.alvero.ui.laf.theme.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class SeparatorLine extends JComponent {
  @NotNull private Color color;

  public SeparatorLine() {
    color = Theme.separatorColor;
  }

  public void setColor(@NotNull final Color color) {
    if (color == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    this.color = color;
  }

  @Override
  protected void paintComponent(final Graphics g) {
    // The previous colour is restored in finally so later painting that shares this Graphics is
    // not left using the separator colour.
    final Color oldColor = g.getColor();

    try {
      g.setColor(color);

      final Insets insets = getInsets();

      // getHeight() - insets.bottom - 1 is the last pixel row above the bottom inset; with height
      // 20, top inset 2 and bottom inset 3, the line covers rows 2 to 16.
      g.drawLine(insets.left, insets.top, insets.left, getHeight() - insets.bottom - 1);
    } finally {
      g.setColor(oldColor);
    }
  }

  @Override
  public Dimension getPreferredSize() {
    final Insets insets = getInsets();

    // The height is just the vertical insets, so the line's length comes from whatever height the
    // layout assigns.
    return new Dimension(
      insets.left + 1 + insets.right,
      insets.top + 0 + insets.bottom
    );
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
}
