package com.alvero.ui.theme.style;

import java.awt.Color;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A text color that stays on the component across theme switches.
 */
public final class ForegroundStyle extends ColorStyle {
  public ForegroundStyle(final @NotNull Color color) {
    super(color);
  }

  @Override
  protected void paint(final @NotNull JComponent component, final @NotNull Color color) {
    component.setForeground(color);
  }
}
