/*
 * Zoom steps 1 to 3, each with a scale and a name suffix, which is empty for step 1.
 */
package com.alvero.ui2;

import org.jetbrains.annotations.NotNull;

public enum ZoomLevel {
  _1(1, ""),
  _2(2, "x2"),
  _3(3, "x3");

  private final double scale;
  @NotNull private final String myName;

  ZoomLevel(final double scale, @NotNull final String myName) {
    this.scale = scale;
    this.myName = myName;
  }

  public double getScale() {
    return scale;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   * Uses a tolerance of 0.001, so 2.0004 matches _2 but 2.01 does not.
   */
  public boolean matchesScale(final double scale) {
    return Math.abs(this.scale - scale) < 1e-3;
  }
}
