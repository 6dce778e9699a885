/*
 * Holds a start color and an end color and blends them by a progress value clamped to 0..1. A
 * HoverEffect drives that value through setProgress once the fill is registered with it. getColor
 * computes the blend on each call, channel by channel, including alpha, and getStroke returns the
 * outline stroke. The single-color constructor starts from that color at alpha 0, so only its
 * opacity grows.
 */
package com.alvero.ui.laf.paint;

import com.alvero.ui.ui2.paint.Animated;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A color that moves from one value to another as a hover effect progresses. A fill made from a
 * single color fades it in from fully transparent.
 */
public class ColorFill implements Animated {
  private final @NotNull Color from;
  private final @NotNull Color to;
  private final @NotNull Stroke stroke;
  /**
   * Starts at 0, so a fill that has not been driven yet shows its from color.
   */
  private double progress;

  public ColorFill(final @NotNull Color from, final @NotNull Color to) {
    this.from = from;
    this.to = to;
    this.stroke = new BasicStroke(1f);
  }

  public ColorFill(final @Nullable HoverEffect effect, final @NotNull Color from, final @NotNull Color to) {
    this(from, to);
    if (effect != null) effect.addFill(this);
  }

  public ColorFill(final @Nullable HoverEffect effect, final @NotNull Color color, final @NotNull Stroke stroke) {
    // Keeps the RGB and zeroes the alpha; for example, color 200,40,40,255 at progress 0.5 gives
    // 200,40,40,128.
    this.from = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
    this.to = color;
    this.stroke = stroke;
    if (effect != null) effect.addFill(this);
  }

  @Override
  public void setProgress(final double progress) {
    // Clamped, so 1.4 stores 1 and -0.2 stores 0.
    this.progress = Math.max(0, Math.min(1, progress));
  }

  public final @NotNull Stroke getStroke() {
    return stroke;
  }

  public final @NotNull Color getColor() {
    return blend(from, to, progress);
  }

  static @NotNull Color blend(final @NotNull Color a, final @NotNull Color b, final double t) {
    // At either end the given instance is returned and no Color is allocated.
    if (t <= 0) return a;
    if (t >= 1) return b;
    return new Color(mix(a.getRed(), b.getRed(), t), mix(a.getGreen(), b.getGreen(), t), mix(a.getBlue(), b.getBlue(), t),
                     mix(a.getAlpha(), b.getAlpha(), t));
  }

  private static int mix(final int a, final int b, final double t) {
    // Rounded linear interpolation: a=10, b=20, t=0.25 gives 12.5, which rounds to 13.
    return (int)Math.round(a + (b - a) * t);
  }
}
