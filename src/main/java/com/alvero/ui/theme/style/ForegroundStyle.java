package com.alvero.ui.theme.style;

import com.alvero.ui.laf.plaf.ComponentDecoration;

import java.awt.Color;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A text color that stays on the component across theme switches.
 */
public final class ForegroundStyle {
  private final @NotNull Color color;

  public ForegroundStyle(final @NotNull Color color) {
    this.color = color;
  }

  public void apply(final @NotNull JComponent component) {
    ComponentDecoration.remove(component, Decoration.class);
    new Decoration(component, color).refresh();
  }

  private static final class Decoration extends ComponentDecoration {
    private final @NotNull Color color;

    Decoration(final @NotNull JComponent component, final @NotNull Color color) {
      super(component);
      this.color = color;
    }

    @Override
    public void refresh() {
      final JComponent component = getComponent();
      if (component != null) component.setForeground(color);
    }
  }
}
