package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups int values by an int key: each key holds the set of values added under it.
 */
public class IntGroupMap {
  private final IntKeyedMap<IntSet> groups = new IntKeyedMap<>();

  public void add(int key, int value) {
    IntSet group = groups.get(key);
    if (group == null) {
      group = new IntSet();
      groups.put(key, group);
    }
    group.add(value);
  }

  /** The values added under the key, or null. */
  @Nullable
  public IntSet get(int key) {
    return groups.get(key);
  }

  @NotNull
  public int[] keys() {
    return groups.keys();
  }
}
