/*
 * Animates a line by moving both end points together: setProgress passes the same progress to
 * each, so the two ends advance in step.
 */
package com.alvero.ui.ui2.paint;

import org.jetbrains.annotations.NotNull;

/**
 * A line whose two ends are animated points.
 */
public final class AnimatedLine implements Animated {
  public final @NotNull AnimatedPoint start;
  public final @NotNull AnimatedPoint end;

  public AnimatedLine(final @NotNull AnimatedPoint start, final @NotNull AnimatedPoint end) {
    this.start = start;
    this.end = end;
  }

  @Override
  public void setProgress(final double progress) {
    start.setProgress(progress);
    end.setProgress(progress);
  }
}
