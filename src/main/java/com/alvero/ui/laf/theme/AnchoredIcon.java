/*
 * Paints an icon inside a fixed 16x16 box. A width by height slot is placed against the chosen
 * side and centered along the other axis, and the wrapped icon is then centered within that slot.
 */
package com.alvero.ui.laf.theme;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * A small icon, width by height, placed against one side of a standard 16x16 icon box and
 * centered along it.
 */
public final class AnchoredIcon implements Icon {
  public enum Side {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
  }

  private static final int SIZE = 16;
  private final @NotNull Icon icon;
  private final @NotNull Side side;
  private final int width;
  private final int height;

  public AnchoredIcon(final @NotNull Icon icon, final @NotNull Side side, final int width, final int height) {
    this.icon = icon;
    this.side = side;
    this.width = width;
    this.height = height;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    // Both axes are centered first, and the chosen side then overrides one of them; for example,
    // width 8 with RIGHT gives dx 8, while dy stays (16 - height) / 2.
    int dx = (SIZE - width) / 2;
    int dy = (SIZE - height) / 2;
    switch (side) {
      case TOP: dy = 0; break;
      case BOTTOM: dy = SIZE - height; break;
      case LEFT: dx = 0; break;
      case RIGHT: dx = SIZE - width; break;
    }
    // Integer division, so an odd difference rounds toward zero and can shift the icon by one
    // pixel.
    icon.paintIcon(c, g, x + dx + (width - icon.getIconWidth()) / 2, y + dy + (height - icon.getIconHeight()) / 2);
  }

  @Override
  public int getIconWidth() {
    return SIZE;
  }

  @Override
  public int getIconHeight() {
    return SIZE;
  }
}
