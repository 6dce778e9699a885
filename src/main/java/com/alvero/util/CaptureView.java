package com.alvero.util;

import com.alvero.collections.primitive.AddressSet;

import org.jetbrains.annotations.NotNull;

/**
 * Distinct values grouped under int keys, in the order they were first added: the roots dominated
 * by a root, or the classes counted per class loader.
 */
public final class CaptureView {
  @NotNull private final RowModel groups = new RowModel();
  @NotNull private final AddressSet added = new AddressSet();

  /**
   * A value already added under the key is not added again.
   */
  public void add(int key, int value) {
    if (added.add((long) key << 32 | value & 0xFFFFFFFFL)) groups.add(key, value);
  }

  /**
   * How many distinct values were added under the key.
   */
  public int count(int key) {
    return groups.get(key).size();
  }

  /**
   * The values added under the key; empty for none.
   */
  @NotNull
  public int[] getDominatedIds(int key) {
    return groups.get(key).toArray();
  }

  /**
   * True when nothing was added under the key: a root that dominates no other root.
   */
  public boolean isMarkedRoot(int key) {
    return count(key) == 0;
  }
}
