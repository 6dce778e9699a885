package com.alvero.util;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;

import org.jetbrains.annotations.NotNull;

/**
 * Values grouped under int keys, in the order they were added: the roots dominated by a root, or
 * the objects counted per class loader.
 */
public final class CaptureView {
  @NotNull private final IntKeyedMap<IntList> groups = new IntKeyedMap<>();

  public void add(int key, int value) {
    IntList values = groups.get(key);
    if (values == null) {
      values = new IntList(2);
      groups.put(key, values);
    }
    values.add(value);
  }

  /**
   * How many values were added under the key.
   */
  public int count(int key) {
    IntList values = groups.get(key);
    return values == null ? 0 : values.size();
  }

  /**
   * The values added under the key; empty for none.
   */
  @NotNull
  public int[] getDominatedIds(int key) {
    IntList values = groups.get(key);
    return values == null ? new int[0] : values.toArray();
  }

  /**
   * True when nothing was added under the key: a root that dominates no other root.
   */
  public boolean isMarkedRoot(int key) {
    return count(key) == 0;
  }
}
