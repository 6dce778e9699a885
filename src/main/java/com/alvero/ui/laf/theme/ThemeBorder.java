package com.alvero.ui.laf.theme;

import java.awt.Color;

import javax.swing.border.MatteBorder;

import org.jetbrains.annotations.NotNull;

/**
 * Lines of a theme color on some sides of a component; widths are given as top, left, bottom,
 * right. A ColorPair color follows theme switches.
 */
public class ThemeBorder extends MatteBorder {
  public ThemeBorder(final @NotNull Color color, final int top, final int left, final int bottom, final int right) {
    super(top, left, bottom, right, color);
  }
}
