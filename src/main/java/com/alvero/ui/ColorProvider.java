package com.alvero.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * A small square icon filled with one color, used as a color legend next to text.
 */
public class ColorProvider implements Icon {
  private static final int SIZE = 10;
  private final @NotNull Color color;

  public ColorProvider(@NotNull Color color) {
    this.color = color;
  }

  public @NotNull Color getColor() {
    return color;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.setColor(getColor());
    g.fillRect(x, y, SIZE, SIZE);
    g.setColor(getColor().darker());
    g.drawRect(x, y, SIZE - 1, SIZE - 1);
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
