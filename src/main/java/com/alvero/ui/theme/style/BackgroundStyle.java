package com.alvero.ui.theme.style;

import java.awt.Color;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * An opaque background of a given color that stays on the component across theme switches.
 */
public final class BackgroundStyle extends ColorStyle {
  public BackgroundStyle(final @NotNull Color color) {
    super(color);
  }

  @Override
  protected void paint(final @NotNull JComponent component, final @NotNull Color color) {
    component.setOpaque(true);
    component.setBackground(color);
  }
}
