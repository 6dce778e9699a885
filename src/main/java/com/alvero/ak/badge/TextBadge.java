/*
 * Draws a pill-shaped badge: one child label whose text, font and color are set through this
 * component, with an optional rounded fill painted behind it. Padding comes from the label's font
 * height and is recomputed whenever the UI or the font changes. getPreferredSize and doLayout both
 * add half the badge height, so the text clears the rounded ends. Nothing is filled when no fill
 * color is set.
 */
package com.alvero.ak.badge;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.laf.paint.PainterGraphics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextBadge extends JComponent {

  @NotNull
  private Insets padding = new Insets(0, 0, 0, 0);
  @NotNull
  private final JLabel label = SwingUtils.createPlainLabel("");
  @Nullable
  private Color background;

  public TextBadge() {
    add(label);
    // updatePadding reads the label's font, so this call has to come after the label field is set.
    updateUI();
  }

  public void updateUI() {
    super.updateUI();
    updatePadding();
  }

  private void updatePadding() {
    // Padding is one fifth of the font's line height: a height of 15 gives 3, which adds 3 above
    // and below and removes 3 on the left and right.
    int inset = label.getFontMetrics(label.getFont()).getHeight() / 5;
    padding = new Insets(inset, -inset, inset, -inset);
  }

  /**
   * Only stores the color; it is read at the next paint.
   */
  public void setFillColor(@Nullable Color color) {
    background = color;
  }

  public void setTextColor(@Nullable Color color) {
    label.setForeground(color);
  }

  public void setFont(@Nullable Font font) {
    label.setFont(font);
    updatePadding();
  }

  public void setText(@Nullable String value) {
    label.setText(value);
  }

  /**
   * Minimum equals preferred, so layouts keep the whole text visible.
   */
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public Dimension getPreferredSize() {
    Dimension dimension = label.getPreferredSize();
    dimension.height += padding.top + padding.bottom;
    int offset = dimension.height / 2;
    // Example: a 40x15 label with inset 3 gives height 21, offset 10 and width 40+20-6=54.
    dimension.width += offset * 2 + padding.left + padding.right;
    return dimension;
  }

  public void doLayout() {
    int height = getHeight();
    Dimension preferred = label.getPreferredSize();
    // x starts at half the current height, plus the negative left padding; y is the top padding
    // minus one pixel.
    label.setBounds(height / 2 + padding.left, padding.top - 1, preferred.width, preferred.height);
  }

  protected void paintComponent(Graphics graphics) {
    Color color = background;
    if (color == null) {
      return;
    } else {
      PainterGraphics painterGraphics = new PainterGraphics(graphics);
      painterGraphics.setColor(color);
      painterGraphics.enableAntialiasing();
      // Arc width and height both equal the component height, which makes each end a half circle.
      painterGraphics.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
      painterGraphics.restore();
      return;
    }
  }
}
