/*
 * Paints a 10x10 round dot from an IconColors pair. It draws one solid circle in lowerColor, or,
 * when upperColor is set, a circle split horizontally with the top half in upperColor and the
 * bottom half in lowerColor. Graphics state is saved and restored around all painting.
 */
package com.alvero.ak.alarms;

import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.util.Checks;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ColorDotIcon implements Icon {
  private static final int ICON_SIZE = 10;

  @NotNull
  private final IconColors colors;

  public ColorDotIcon(@NotNull IconColors colors) {
    // lowerColor is required because both painting branches use it. A null value fails the check
    // at construction.
    if (colors.lowerColor == null) {
      Checks.fail();
    }
    this.colors = colors;
  }

  public void paintIcon(Component c, Graphics graphics, int x, int y) {
    PainterGraphics g = new PainterGraphics(graphics);
    try {
      g.saveState();
      if (colors.upperColor != null) {
        Shape clip = g.getClip();
        try {
          g.setColor(colors.upperColor);
          // The first pass clips to the top 10x5 strip, so the full oval shows only its upper
          // half. The second pass restores the original clip before clipping to the strip starting
          // at y + 5.
          g.clipRect(x, y, ICON_SIZE, ICON_SIZE / 2);
          g.fillOval(x, y, getIconWidth(), getIconHeight());

          g.setColor(colors.lowerColor);
          g.setClip(clip);
          g.clipRect(x, y + ICON_SIZE / 2, ICON_SIZE, ICON_SIZE / 2);
          g.fillOval(x, y, getIconWidth(), getIconHeight());
        } finally {
          g.setClip(clip);
        }
      } else {
        g.setColor(colors.lowerColor);
        g.fillOval(x, y, getIconWidth(), getIconHeight());
      }
    } finally {
      g.restore();
    }
  }

  public int getIconWidth() {
    return ICON_SIZE;
  }

  public int getIconHeight() {
    return ICON_SIZE;
  }
}
