package com.alvero.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Text and line drawing for custom-painted views: text is drawn with the desktop's text
 * antialiasing hints, installed on the component, as the look and feel does for its own
 * components.
 */
public final class KeyBindings {
  private static final @NotNull String HINTS_KEY = "com.alvero.ui.desktopTextHints";

  private KeyBindings() {
  }

  public static void install(@NotNull JComponent component) {
    Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
    if (hints instanceof Map) component.putClientProperty(HINTS_KEY, hints);
  }

  /**
   * Draws the text with its baseline at y; the character at underlinedIndex (-1 for none) is
   * underlined.
   */
  public static void drawString(@NotNull JComponent component, @NotNull Graphics graphics, @NotNull String text, int underlinedIndex, int x, int y) {
    Graphics2D g = (Graphics2D)graphics;
    Object hints = component.getClientProperty(HINTS_KEY);
    RenderingHints saved = g.getRenderingHints();
    if (hints instanceof Map) g.addRenderingHints((Map<?, ?>)hints);
    BasicGraphicsUtils.drawStringUnderlineCharAt(component, g, text, underlinedIndex, x, y);
    g.setRenderingHints(saved);
  }

  public static void drawHorizontalLine(@NotNull Graphics g, int x, int y, int width) {
    if (width > 0) g.fillRect(x, y, width, 1);
  }

  /**
   * A one-pixel vertical line from y1 to y2, in either order, both ends included.
   */
  public static void drawVerticalLine(@NotNull Graphics g, int x, int y1, int y2) {
    g.fillRect(x, Math.min(y1, y2), 1, Math.abs(y2 - y1) + 1);
  }
}
