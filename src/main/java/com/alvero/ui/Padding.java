/*
 * Holds four pixel margins, all set to one value by the chainable setPadding, and converts them
 * into an AWT Insets.
 */
package com.alvero.ui;

import java.awt.Insets;

import org.jetbrains.annotations.NotNull;

/**
 * Space around a button's content, in pixels.
 */
public final class Padding {
  private int top, left, bottom, right;

  public @NotNull Padding setPadding(int all) {
    top = left = bottom = right = all;
    return this;
  }

  public @NotNull Insets toInsets() {
    return new Insets(top, left, bottom, right);
  }
}
