/*
 * A label whose preferred and minimum size is one pixel wide and as tall as its font's line height
 * times a fixed factor. The height is computed in the constructor and again whenever the look and
 * feel refreshes the UI, so it follows font changes.
 */
package com.alvero.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JLabel;

/**
 * Scales height according to font.
 *
 */
public class ScaledHeightLabel extends JLabel {
  private final double scaleFactor;
  private int heightPixels;

  public ScaledHeightLabel(final double scaleFactor) {
    this.scaleFactor = scaleFactor;

    // JLabel's own constructor already calls updateUI before scaleFactor is assigned, which yields
    // a height of 0, so the height is computed again here once the factor is set.
    updateHeight();
  }

  @Override
  public void updateUI() {
    super.updateUI();

    updateHeight();
  }

  private void updateHeight() {
    final FontMetrics fm = getFontMetrics(getFont());

    // The cast truncates toward zero: a 15-pixel line height with factor 1.5 gives 22.5, stored as
    // 22.
    heightPixels = (int)(fm.getHeight() * scaleFactor);
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(1, heightPixels);
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }
}
