/*
 * Wraps an icon so that it carries a title: painting and size go straight to the wrapped icon, and
 * the title is only returned, never drawn.
 */
package com.alvero.ui.render.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * An icon that carries the title of what it stands for, for example for accessibility text.
 */
public final class TitledIcon implements Icon {
  private final @NotNull Icon icon;
  private final @NotNull String title;

  public TitledIcon(final @NotNull Icon icon, final @NotNull String title) {
    this.icon = icon;
    this.title = title;
  }

  public @NotNull String getTitle() {
    return title;
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    icon.paintIcon(c, g, x, y);
  }

  @Override
  public int getIconWidth() {
    return icon.getIconWidth();
  }

  @Override
  public int getIconHeight() {
    return icon.getIconHeight();
  }

  @Override
  public String toString() {
    // String conversion gives the title instead of Object's default text of class name and hash
    // code.
    return title;
  }
}
