package com.alvero.ui.theme.style;

import com.alvero.ui.laf.plaf.ComponentDecoration;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A color put on a component that stays there across theme switches.
 */
public abstract class ColorStyle {
  private final @NotNull Color color;

  protected ColorStyle(final @NotNull Color color) {
    this.color = color;
  }

  /**
   * Puts the color on the component.
   */
  protected abstract void paint(final @NotNull JComponent component, final @NotNull Color color);

  /**
   * Puts the color on the component in place of an earlier style of the same kind.
   */
  public void apply(final @NotNull JComponent component) {
    final ArrayList<ComponentDecoration> decorations = ComponentDecoration.registry.get(component);
    if (decorations != null) decorations.removeIf(d -> d instanceof Decoration && ((Decoration) d).style.getClass() == getClass());
    new Decoration(component, this).refresh();
  }

  private static final class Decoration extends ComponentDecoration {
    private final @NotNull ColorStyle style;

    Decoration(final @NotNull JComponent component, final @NotNull ColorStyle style) {
      super(component);
      this.style = style;
    }

    @Override
    public void refresh() {
      final JComponent component = getComponent();
      if (component != null) style.paint(component, style.color);
    }
  }
}
