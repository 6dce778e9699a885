/*
 * An immutable pair of colors that callers read directly through its public final fields.
 */
package com.alvero.ui.laf.paint;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/**
 * The two ends of a horizontal gradient.
 */
public final class ColorPair {
  public final @NotNull Color startColor;
  public final @NotNull Color endColor;

  public ColorPair(final @NotNull Color startColor, final @NotNull Color endColor) {
    this.startColor = startColor;
    this.endColor = endColor;
  }
}
