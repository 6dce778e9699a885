/*
 * Immutable pair of ints with value equality: both components must match, and the hash comes from
 * MathUtil.hashPair, so equal pairs hash alike.
 */
package com.alvero.heap.convert;

import com.alvero.util.MathUtil;

class IntPair {
  final int first;
  final int second;

  public IntPair(final int first, final int second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof IntPair)) return false;
    final IntPair pair = (IntPair)obj;
    return this.second == pair.second && this.first == pair.first;
  }

  @Override
  public int hashCode() {
    return MathUtil.hashPair(this.first, this.second);
  }
}
