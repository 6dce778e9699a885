/*
 * A JLabel that, for the two vertical directions, reports swapped preferred and minimum sizes and
 * paints its ordinary horizontal layout through a rotated copy of the Graphics. While the painting
 * flag is set, getWidth, getHeight and getInsets return the turned values, so JLabel's own
 * painting places text and icon in the rotated frame. The flag is cleared in a finally block, so
 * layout outside painting always sees the real bounds.
 */
package com.alvero.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A label that can be drawn turned by a quarter, reading upwards or downwards, as on vertical
 * tabs.
 */
public class RotatedLabel extends JLabel {
  public enum Direction {
    HORIZONTAL, TOP_TO_BOTTOM, BOTTOM_TO_TOP
  }

  private @NotNull Direction direction = Direction.HORIZONTAL;
  /**
   * True only during the super.paintComponent call of a vertical direction.
   */
  private boolean painting;

  public RotatedLabel(@Nullable String text, @Nullable Icon icon) {
    super(text, icon, LEADING);
  }

  public final void setDirection(@NotNull Direction direction) {
    this.direction = direction;
    // Revalidates because the preferred and minimum sizes swap when the direction changes.
    revalidate();
    repaint();
  }

  public final @NotNull Direction getDirection() {
    return direction;
  }

  private @NotNull Dimension swap(@NotNull Dimension d) {
    return direction == Direction.HORIZONTAL ? d : new Dimension(d.height, d.width);
  }

  @Override
  public Dimension getPreferredSize() {
    return swap(super.getPreferredSize());
  }

  @Override
  public Dimension getMinimumSize() {
    return swap(super.getMinimumSize());
  }

  // While painting turned, the label lays itself out in the turned (swapped) bounds.
  @Override
  public int getWidth() {
    return painting ? super.getHeight() : super.getWidth();
  }

  @Override
  public int getHeight() {
    return painting ? super.getWidth() : super.getHeight();
  }

  @Override
  public Insets getInsets(Insets insets) {
    Insets in = super.getInsets(insets);
    if (!painting) return in;
    // Maps the real sides onto the turned frame. Turning upwards, the left inset becomes the top
    // one, so a border of 5 on the left pads above the turned text.
    return direction == Direction.BOTTOM_TO_TOP ? new Insets(in.left, in.bottom, in.right, in.top) : new Insets(in.right, in.top, in.left, in.bottom);
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (direction == Direction.HORIZONTAL) {
      super.paintComponent(g);
      return;
    }
    // Works on a copy so that the translation and rotation never reach the caller's Graphics; the
    // copy is disposed in finally.
    Graphics2D g2 = (Graphics2D)g.create();
    try {
      int w = super.getWidth(), h = super.getHeight();
      if (direction == Direction.BOTTOM_TO_TOP) {
        // Moves the origin to the bottom-left corner and turns it back a quarter, so the text runs
        // up the left edge. The other branch starts at the top-right corner and turns forward.
        g2.translate(0, h);
        g2.rotate(-Math.PI / 2);
      } else {
        g2.translate(w, 0);
        g2.rotate(Math.PI / 2);
      }
      // Set only after the transform and just before painting, so that getWidth and getHeight
      // above still read the real bounds.
      painting = true;
      super.paintComponent(g2);
    } finally {
      painting = false;
      g2.dispose();
    }
  }
}
