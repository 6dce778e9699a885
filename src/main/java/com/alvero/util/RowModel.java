package com.alvero.util;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;

import org.jetbrains.annotations.NotNull;

/**
 * Rows grouped under their parent row, in the order they were added; parent 0 is the top level.
 */
public final class RowModel {
  @NotNull
  private final IntKeyedMap<IntList> children = new IntKeyedMap<>();

  public void add(int parent, int row) {
    IntList list = children.get(parent);
    if (list == null) {
      list = new IntList();
      children.put(parent, list);
    }
    list.add(row);
  }

  /**
   * The rows under the parent, empty when there are none.
   */
  @NotNull
  public IntList get(int parent) {
    IntList list = children.get(parent);
    return list != null ? list : new IntList();
  }
}
