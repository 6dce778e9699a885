/*
 * A pair whose equality ignores order: (a, b) equals (b, a), with null members allowed and
 * compared through Objects.equals.
 */
package com.alvero.util;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class UnorderedPair {
  @Nullable
  private final Object first;
  @Nullable
  private final Object second;

  public UnorderedPair(@Nullable Object first, @Nullable Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof UnorderedPair)) return false;

    UnorderedPair pair = (UnorderedPair) o;

    return Objects.equals(first, pair.first) && Objects.equals(second, pair.second) ||
            Objects.equals(first, pair.second) && Objects.equals(second, pair.first);
  }

  @Override
  public int hashCode() {
    // For (a, b) and (b, a) to hash alike, as equals requires, combineHashes must give the same
    // result for swapped arguments.
    return MathUtil.combineHashes(first != null ? first.hashCode() : 0, second != null ? second.hashCode() : 0);
  }
}
