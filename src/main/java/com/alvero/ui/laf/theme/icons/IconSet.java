package com.alvero.ui.laf.theme.icons;

import com.alvero.ui.CrossIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The small icons the theme draws itself: the color of close and delete crosses, the "more"
 * arrow and the sort arrows of table headers.
 */
public final class IconSet {
  private final @NotNull Color color;
  public final @NotNull Icon moreIcon;
  public final @NotNull Icon sortAscending;
  public final @NotNull Icon sortDescending;

  public IconSet(final @NotNull Color color) {
    this.color = color;
    moreIcon = new Triangle(color, false, 7, 4);
    sortAscending = new Triangle(color, true, 9, 5);
    sortDescending = new Triangle(color, false, 9, 5);
  }

  /**
   * The color of cross icons (close, clear, delete).
   */
  public @NotNull Color getColor() {
    return color;
  }

  public @NotNull Icon createCross(final int size) {
    return new CrossIcon(size, color);
  }

  private static final class Triangle implements Icon {
    private final @NotNull Color color;
    private final boolean up;
    private final int width;
    private final int height;

    Triangle(final @NotNull Color color, final boolean up, final int width, final int height) {
      this.color = color;
      this.up = up;
      this.width = width;
      this.height = height;
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      final Graphics2D g2 = (Graphics2D)g.create();
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        final int[] xs = {x, x + width, x + width / 2};
        final int[] ys = up ? new int[]{y + height, y + height, y} : new int[]{y, y, y + height};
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
}
