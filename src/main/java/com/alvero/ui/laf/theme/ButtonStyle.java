/*
 * Switches a button between a primary look and its normal look. apply first drops any Decoration
 * attached earlier, then either attaches a new one and refreshes it, which installs
 * PrimaryButtonUI and the stored colors, or restores the look and feel's UI delegate and the
 * UIManager button colors. PrimaryButtonUI fills a rounded shape in the button's background before
 * Metal paints the text and icon.
 */
package com.alvero.ui.laf.theme;

import com.alvero.ui.laf.plaf.ComponentDecoration;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalButtonUI;

import org.jetbrains.annotations.NotNull;

/**
 * Marks a button as the primary one of its dialog or banner: the accent color as background and
 * white text. It is set again after every theme switch.
 */
public final class ButtonStyle {
  /**
   * The foreground pair is white in both halves, so the text stays white on the accent in either
   * theme.
   */
  public static final @NotNull ButtonStyle PRIMARY = new ButtonStyle(Theme.palette.accentColor, Theme.pair(0xFFFFFF, 0xFFFFFF));

  private final @NotNull Color background;
  private final @NotNull Color foreground;

  private ButtonStyle(final @NotNull Color background, final @NotNull Color foreground) {
    this.background = background;
    this.foreground = foreground;
  }

  public void apply(final @NotNull AbstractButton button, final boolean on) {
    // Runs before both branches, so repeated calls with on set to true replace the earlier
    // Decoration rather than adding a second one.
    ComponentDecoration.remove(button, Decoration.class);
    if (on) {
      new Decoration(button).refresh();
    } else {
      // updateUI puts back the look and feel's own UI delegate in place of PrimaryButtonUI.
      button.updateUI();
      button.setBackground(UIManager.getColor("Button.background"));
      button.setForeground(UIManager.getColor("Button.foreground"));
    }
  }

  private final class Decoration extends ComponentDecoration {
    Decoration(final @NotNull AbstractButton button) {
      super(button);
    }

    @Override
    public void refresh() {
      final JComponent button = getComponent();
      if (button == null) return;
      ((AbstractButton)button).setUI(new PrimaryButtonUI());
      button.setBackground(background);
      button.setForeground(foreground);
    }
  }

  /**
   * Paints the accent background itself, so that it shows on buttons that are not opaque.
   */
  private static final class PrimaryButtonUI extends MetalButtonUI {
    @Override
    public void update(final Graphics g, final JComponent c) {
      final AbstractButton button = (AbstractButton)c;
      final Graphics2D g2 = (Graphics2D)g.create();
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final Color color = c.getBackground();
        g2.setColor(button.getModel().isPressed() ? color.darker() : color);
        // One pixel is taken off the width and height so the rounded edge fits inside the bounds;
        // both corner arcs are 6.
        g2.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 6, 6);
      } finally {
        g2.dispose();
      }
      // super.update is not called, so Metal's own background fill is skipped and only the rounded
      // shape shows behind the text.
      paint(g, c);
    }
  }
}
