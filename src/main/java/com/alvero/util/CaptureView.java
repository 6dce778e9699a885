package com.alvero.util;

import org.jetbrains.annotations.NotNull;

/**
 * Values grouped under int keys, in the order they were added: the roots dominated by a root, or
 * the objects counted per class loader.
 */
public final class CaptureView {
  @NotNull private final RowModel groups = new RowModel();

  public void add(int key, int value) {
    groups.add(key, value);
  }

  /**
   * How many values were added under the key.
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
