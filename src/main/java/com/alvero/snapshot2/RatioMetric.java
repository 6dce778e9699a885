package com.alvero.snapshot2;

import org.jetbrains.annotations.NotNull;

/**
 * A metric divided by another, such as time per invocation; getMultiplier scales the numerator
 * first so that the display keeps decimals.
 */
public abstract class RatioMetric extends Metric {
  @NotNull
  private final Metric numerator;
  @NotNull
  private final Metric denominator;

  protected RatioMetric(@NotNull Metric numerator, @NotNull Metric denominator) {
    this.numerator = numerator;
    this.denominator = denominator;
  }

  public abstract int getMultiplier();

  /**
   * 0 when the divisor is 0.
   */
  public static long safeDivide(long value, long divisor) {
    return divisor == 0 ? 0 : value / divisor;
  }

  @Override
  public boolean isStatic() {
    return numerator.isStatic() && denominator.isStatic();
  }

  @Override
  public Kind getKind() {
    return Kind.AVERAGE;
  }

  @Override
  public long getCount(int node) {
    return safeDivide(numerator.getCount(node) * getMultiplier(), denominator.getCount(node));
  }

  @Override
  public long computeFor(ProfiledThread thread, int index) {
    return safeDivide(numerator.computeFor(thread, index) * getMultiplier(), denominator.computeFor(thread, index));
  }
}
