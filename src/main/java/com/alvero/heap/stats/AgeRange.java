/*
 * Buckets object ages in milliseconds into fixed ranges, each with a stable index used as its node
 * id, plus an UNKNOWN bucket for ages of zero or less. forAge picks the bucket for an age, and
 * describe renders that bucket's bounds as text.
 */
package com.alvero.heap.stats;

import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.dominator.RetainedNode;
import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;

public class AgeRange implements RetainedNode {

  /**
   * Has index 0, and must be declared before the static block, which reads this index to number
   * the ranges 1 to 13.
   */
  public static final AgeRange UNKNOWN = new AgeRange(-1, -1, 0);

  public static final AgeRange EMPTY[] = {};

  private static final AgeRange[] RANGES;

  static {
    // Consecutive bounds form half-open ranges [min, max), and the last range reaches up to
    // Integer.MAX_VALUE.
    final int[] rangeNodes = new int[] { 0, 100, 500, 1000, 2000, 3000, 5000, 10000, 20000, 30000, 40000, 50000, 60000 };

    RANGES = new AgeRange[rangeNodes.length];
    for (int i = 0; i < rangeNodes.length; i++) {
      RANGES[i] = new AgeRange(
        rangeNodes[i],
        i < rangeNodes.length - 1 ? rangeNodes[i + 1] : Integer.MAX_VALUE,
        UNKNOWN.index + i + 1
      );
    }
  }

  public final long minMillis;
  public final long maxMillis;

  private final int index;

  private AgeRange(final long min, final long max, final int index) {
    minMillis = min;
    maxMillis = max;
    this.index = index;
  }

  public static @NotNull AgeRange forAge(final long age) {
    if (age <= 0) {
      return UNKNOWN;
    }
    else {
      // Returns the first range whose upper bound exceeds the age, so 750 falls in [500, 1000). An
      // age at or above Integer.MAX_VALUE matches no range and reaches the throw.
      for (final AgeRange range : RANGES) {
        if (age < range.maxMillis) {
          return range;
        }
      }
    }

    throw new UnexpectedTypeException(age);
  }

  public final @NotNull String describe() {
    if (this == UNKNOWN) {
      return "Age unknown (no object allocation information)";
    }
    else if (minMillis <= 0) {
      return "Age < " + formatAge(maxMillis);
    }
    else if (maxMillis == Integer.MAX_VALUE) {
      return "Age > " + formatAge(minMillis);
    }
    else {
      return "Age between " + formatAge(minMillis) + " and " + formatAge(maxMillis);
    }
  }

  private static String formatAge(final long age) {
    // Values under a second print as fractional seconds, so 500 becomes "0.5s".
    if (age < 1000) {
      return ((double)age / 1000.0) + "s";
    }
    else {
      return ValueFormatter.formatSeconds(age);
    }
  }

  @Override
  public int index(final @NotNull HeapSnapshot snapshot) {
    return index;
  }

  @Override
  public boolean isExcluded() {
    return false;
  }
}
