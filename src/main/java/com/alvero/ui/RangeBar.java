/*
 * Draws one filled rectangle for start..end, scaled into the inner width, centred vertically, at
 * most 10 pixels tall, with an optional outline. The setters only store values, so callers set the
 * range and then repaint; reset returns to an empty range.
 */
package com.alvero.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A horizontal bar for the part start..end of a range 0..total, drawn in the cell it renders.
 */
public final class RangeBar extends JComponent {
  @NotNull
  private Color color;
  @Nullable
  private Color borderColor;
  private long start;
  private long end;
  /**
   * Starts at 1, and setTotal clamps to at least 1, so the divisions in paintComponent never
   * divide by zero.
   */
  private long total = 1;

  public RangeBar(@NotNull Color color) {
    this.color = color;
  }

  public void reset() {
    start = 0;
    end = 0;
    total = 1;
  }

  public void setColor(@NotNull Color color) {
    this.color = color;
  }

  public void setBorderColor(@Nullable Color borderColor) {
    this.borderColor = borderColor;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public void setTotal(long total) {
    this.total = Math.max(total, 1);
  }

  @Override
  protected void paintComponent(Graphics g) {
    Insets insets = getInsets();
    // One pixel is held back because drawRect covers barWidth + 1 pixels, so the outline stays
    // inside the insets.
    int width = getWidth() - insets.left - insets.right - 1;
    int height = Math.min(getHeight() - insets.top - insets.bottom, 10);
    if (width <= 0 || height <= 0) return;
    // Math is done in long, so width * start cannot overflow int. For example, with width 99,
    // total 200, start 50 and end 150, x0 is left + 24 (24.75 truncated) and x1 is left + 74.
    int x0 = insets.left + (int) (width * Math.max(0, start) / total);
    // An end below start collapses to start, and an end beyond total is clamped to the full width.
    int x1 = insets.left + (int) (width * Math.min(total, Math.max(start, end)) / total);
    int y = insets.top + (getHeight() - insets.top - insets.bottom - height) / 2;
    // At least one pixel wide, so an empty range still shows a mark.
    int barWidth = Math.max(x1 - x0, 1);
    g.setColor(color);
    g.fillRect(x0, y, barWidth, height - 1);
    if (borderColor != null) {
      g.setColor(borderColor);
      g.drawRect(x0, y, barWidth, height - 1);
    }
  }
}
