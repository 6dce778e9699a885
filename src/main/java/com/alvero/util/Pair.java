package com.alvero.util;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable pair; either element may be null. Equal when both elements are equal.
 */
public class Pair<A, B> {
  @Nullable
  private final A first;
  @Nullable
  private final B second;

  public Pair(@Nullable final A first, @Nullable final B second) {
    this.first = first;
    this.second = second;
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }

  public A getKey() {
    return first;
  }

  public B getValue() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Pair)) return false;
    final Pair<?, ?> pair = (Pair<?, ?>) o;
    return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
  }

  @Override
  public int hashCode() {
    return MathUtil.hash(first, second);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
