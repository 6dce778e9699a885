/*
 * Paints an arrow as a filled, antialiased triangle in the given color inside a width-by-height
 * box whose top-left corner is the x, y passed to paintIcon; the icon reports that box as its
 * size.
 */
package com.alvero.ui.style.theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * A filled triangle of the given width and height pointing in one direction.
 */
public final class ArrowIcon implements Icon {
  public enum Direction {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
  }

  private final @NotNull Color color;
  private final @NotNull Direction direction;
  private final int width;
  private final int height;

  public ArrowIcon(final @NotNull Color color, final @NotNull Direction direction, final int width, final int height) {
    this.color = color;
    this.direction = direction;
    this.width = width;
    this.height = height;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    // Paints on a copy so the hint and color set below do not leak into the caller's Graphics; the
    // finally disposes the copy even if painting throws.
    final Graphics2D g2 = (Graphics2D)g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(color);
      final int[] xs;
      final int[] ys;
      switch (direction) {
        case TOP:
          // Base along the bottom edge, tip at the top centre: for width 9, height 5 at (0, 0) the
          // points are (0, 5), (9, 5) and (4, 0), since width / 2 rounds down.
          xs = new int[]{x, x + width, x + width / 2};
          ys = new int[]{y + height, y + height, y};
          break;
        case BOTTOM:
          xs = new int[]{x, x + width, x + width / 2};
          ys = new int[]{y, y, y + height};
          break;
        case LEFT:
          xs = new int[]{x + width, x + width, x};
          ys = new int[]{y, y + height, y + height / 2};
          break;
        // RIGHT: base on the left edge, tip at the middle of the right edge.
        default:
          xs = new int[]{x, x, x + width};
          ys = new int[]{y, y + height, y + height / 2};
          break;
      }
      g2.fillPolygon(xs, ys, 3);
    } finally {
      g2.dispose();
    }
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }
}
