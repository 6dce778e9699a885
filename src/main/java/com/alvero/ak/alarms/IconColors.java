/*
 * An immutable color pair read by ColorDotIcon: lowerColor fills the dot, and a non-null
 * upperColor paints its top half.
 */
package com.alvero.ak.alarms;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

public final class IconColors {
  @Nullable
  public final Color lowerColor;
  @Nullable
  public final Color upperColor;

  public IconColors(@Nullable Color lowerColor, @Nullable Color upperColor) {
    this.lowerColor = lowerColor;
    this.upperColor = upperColor;
  }
}
