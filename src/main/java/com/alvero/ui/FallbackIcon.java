/*
 * An Icon that paints nothing and only reports a fixed size, so layouts reserve the space an image
 * would take. EMPTY takes no space and INSTANCE takes a 16-pixel square.
 */
package com.alvero.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * An empty icon that only takes space, where no image is available or wanted.
 */
public final class FallbackIcon implements Icon {
  public static final @NotNull FallbackIcon EMPTY = new FallbackIcon(0, 0);
  public static final @NotNull FallbackIcon INSTANCE = new FallbackIcon(16);

  private final int width;
  private final int height;

  public FallbackIcon(int size) {
    this(size, size);
  }

  public FallbackIcon(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * Draws nothing, whatever the component or position.
   */
  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }
}
