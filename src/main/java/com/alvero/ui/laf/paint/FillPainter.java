package com.alvero.ui.laf.paint;

import java.awt.Stroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A gradient fill with its outline stroke, repainted with its hover effect.
 */
public class FillPainter {
  private final @NotNull ColorPair colors;
  private final @NotNull Stroke stroke;

  public FillPainter(final @Nullable HoverEffect effect, final @NotNull ColorPair colors, final @NotNull Stroke stroke) {
    this.colors = colors;
    this.stroke = stroke;
  }

  public final @NotNull ColorPair getColors() {
    return colors;
  }

  public final @NotNull Stroke getStroke() {
    return stroke;
  }
}
