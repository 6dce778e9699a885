package com.alvero.ui.laf.theme;

import javax.swing.JScrollBar;

import org.jetbrains.annotations.NotNull;

/**
 * Gives a free-standing scroll bar the theme's scroll bar look.
 */
public final class ScrollBarStyler {
  private ScrollBarStyler() {
  }

  public static void apply(final @NotNull JScrollBar scrollBar) {
    scrollBar.setBorder(Theme.palette.scrollBarBorder);
    scrollBar.setBackground(Theme.palette.background);
    scrollBar.setOpaque(false);
  }
}
