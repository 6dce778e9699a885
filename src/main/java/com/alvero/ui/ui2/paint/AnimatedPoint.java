package com.alvero.ui.ui2.paint;

/**
 * A point that moves on a straight line from (x0, y0) at progress 0 to (x1, y1) at progress 1.
 */
public final class AnimatedPoint implements Animated {
  private final int x0;
  private final int y0;
  private final int x1;
  private final int y1;
  private double progress;

  public AnimatedPoint(final int x0, final int y0, final int x1, final int y1) {
    this.x0 = x0;
    this.y0 = y0;
    this.x1 = x1;
    this.y1 = y1;
  }

  @Override
  public void setProgress(final double progress) {
    this.progress = Math.max(0, Math.min(1, progress));
  }

  public int getX() {
    return (int)Math.round(x0 + (x1 - x0) * progress);
  }

  public int getY() {
    return (int)Math.round(y0 + (y1 - y0) * progress);
  }
}
