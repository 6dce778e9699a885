/*
 * Paints a square icon of mySize pixels showing an X: two anti-aliased diagonal lines in the given
 * color, drawn with a 1.5-pixel butt-capped stroke.
 */
package com.alvero.ui;

import com.alvero.ui.laf.paint.PainterGraphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CrossIcon implements Icon {
  /**
   * Shared by all instances; BasicStroke is immutable.
   */
  private static final BasicStroke STROKE = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
  private final int mySize;
  private final Color color;

  public CrossIcon(int size, @NotNull Color color) {
    mySize = size;
    this.color = color;
  }

  @Override
  public void paintIcon(@Nullable Component c, @NotNull Graphics g, int x, int y) {
    final PainterGraphics g2 = new PainterGraphics(g);
    try {
      g2.setColor(color);
      g2.enableAntialiasing();
      g2.setStroke(STROKE);
      // The lines end at size - 1, so a 10-pixel icon draws from x to x+9 and stays inside its
      // reported width.
      g2.drawLine(x, y, x + mySize - 1, y + mySize - 1);
      g2.drawLine(x, y + mySize - 1, x + mySize - 1, y);
    } finally {
      // restore runs in finally, so it happens even if drawing throws.
      g2.restore();
    }
  }

  @Override
  public int getIconWidth() {
    return mySize;
  }

  @Override
  public int getIconHeight() {
    return mySize;
  }
}
