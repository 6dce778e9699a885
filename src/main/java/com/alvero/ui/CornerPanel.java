package com.alvero.ui;

import com.alvero.ui.laf.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A panel set in a corner of a window, drawn inside a shadow of getShadowInset() pixels. Tooltips
 * anchored to the window's outer bottom-left corner are placed below it.
 */
public class CornerPanel extends JPanel {
  private final int shadowInset;

  public CornerPanel(int shadowInset) {
    super(new BorderLayout());
    this.shadowInset = shadowInset;
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(shadowInset, shadowInset, shadowInset, shadowInset));
  }

  public int getShadowInset() {
    return shadowInset;
  }

  @Override
  protected void paintComponent(@NotNull Graphics g) {
    // The shadow darkens towards the panel, one pixel ring at a time.
    for (int i = 0; i < shadowInset; i++) {
      g.setColor(Theme.withAlpha(Color.BLACK, 8 + 40 * i / Math.max(1, shadowInset)));
      g.drawRect(i, i, getWidth() - 2 * i - 1, getHeight() - 2 * i - 1);
    }
    g.setColor(Theme.BACKGROUND);
    g.fillRect(shadowInset, shadowInset, getWidth() - 2 * shadowInset, getHeight() - 2 * shadowInset);
  }

  /** The side column of a wizard window. */
  public static class Default extends CornerPanel {
    public Default() {
      super(Spacing.scale(0.25));
      setPreferredSize(new Dimension(Spacing.scale(8), 0));
    }
  }
}
