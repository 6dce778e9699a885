package com.alvero.ui.laf.theme;

import com.alvero.ui.laf.plaf.ComponentDecoration;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

/**
 * Marks a button as the primary one of its dialog or banner: the accent color as background and
 * white text. It is set again after every theme switch.
 */
public final class ButtonStyle {
  public static final @NotNull ButtonStyle PRIMARY = new ButtonStyle(Theme.palette.accentColor, Theme.pair(0xFFFFFF, 0xFFFFFF));

  private final @NotNull Color background;
  private final @NotNull Color foreground;

  private ButtonStyle(final @NotNull Color background, final @NotNull Color foreground) {
    this.background = background;
    this.foreground = foreground;
  }

  public void apply(final @NotNull AbstractButton button, final boolean on) {
    ComponentDecoration.remove(button, Decoration.class);
    if (on) {
      new Decoration(button).refresh();
    } else {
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
      button.setBackground(background);
      button.setForeground(foreground);
      ((AbstractButton)button).setContentAreaFilled(true);
    }
  }
}
