package com.alvero.ui.laf.theme;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Border parts that are switched on and off on a component, on top of the border it has from
 * its look and feel: a separator line on the right, and a highlight frame while it is dragged.
 */
public final class Borders {
  public static final @NotNull Borders rightSeparator = new Borders("rightSeparator", new ThemeBorder(Theme.separatorColor, 0, 0, 0, 1));
  public static final @NotNull Borders dragHighlight = new Borders("dragHighlight", BorderFactory.createLineBorder(Theme.palette.selectionColor, 1));
  private static final @NotNull Borders[] ALL = {rightSeparator, dragHighlight};
  private static final String BASE_KEY = "Borders.base";

  private final @NotNull String key;
  private final @NotNull Border border;

  private Borders(final @NotNull String name, final @NotNull Border border) {
    this.key = "Borders." + name;
    this.border = border;
  }

  public void apply(final @NotNull JComponent component, final boolean on) {
    final Border current = component.getBorder();
    // A border set by someone else (for example by updateUI) becomes the new base.
    if (!(current instanceof Parts)) {
      component.putClientProperty(BASE_KEY, current);
    }
    if (Boolean.valueOf(on).equals(component.getClientProperty(key)) && current instanceof Parts) {
      return;
    }
    component.putClientProperty(key, on);
    Border result = (Border)component.getClientProperty(BASE_KEY);
    for (final Borders part : ALL) {
      if (Boolean.TRUE.equals(component.getClientProperty(part.key))) {
        result = result != null ? new CompoundBorder(part.border, result) : part.border;
      }
    }
    component.setBorder(new Parts(result));
  }

  /**
   * Marks a border built here, so that apply can tell it from a border set elsewhere.
   */
  private static final class Parts extends AbstractBorder {
    private final @Nullable Border border;

    Parts(final @Nullable Border border) {
      this.border = border;
    }

    @Override
    public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height) {
      if (border != null) border.paintBorder(c, g, x, y, width, height);
    }

    @Override
    public Insets getBorderInsets(final Component c, final Insets insets) {
      final Insets i = border != null ? border.getBorderInsets(c) : new Insets(0, 0, 0, 0);
      insets.set(i.top, i.left, i.bottom, i.right);
      return insets;
    }
  }
}
