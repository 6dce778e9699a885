package com.alvero.util;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * A dotted version such as "2021.6.257". Segments are read up to the first one that is not a
 * number; versions compare segment by segment, a missing segment counting as 0.
 */
public final class VersionNumber implements Comparable<VersionNumber> {
  @NotNull
  private final String text;
  @NotNull
  private final int[] segments;

  public VersionNumber(@NotNull final String text) {
    this.text = text;
    final String[] parts = text.split("\\.", -1);
    int count = 0;
    final int[] values = new int[parts.length];
    for (String part : parts) {
      final Integer value = StringUtils.isNumber(part) ? StringUtils.tryParseInt(part) : null;
      if (value == null) break;
      values[count++] = value;
    }
    segments = Arrays.copyOf(values, count);
  }

  @NotNull
  public String getText() {
    return text;
  }

  public int length() {
    return segments.length;
  }

  public int getSegment(final int index) {
    return segments[index];
  }

  @Override
  public int compareTo(@NotNull final VersionNumber that) {
    for (int i = 0; i < Math.max(segments.length, that.segments.length); i++) {
      final int a = i < segments.length ? segments[i] : 0;
      final int b = i < that.segments.length ? that.segments[i] : 0;
      if (a != b) return Integer.compare(a, b);
    }
    return 0;
  }

  @Override
  public String toString() {
    return text;
  }
}
