/*
 * A marker interface plus a shared empty array for converting lists.
 */
package com.alvero.heap.stats;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public interface Item {
  /**
   * A zero-length array like this can be shared because it cannot be changed.
   */
  Item[] EMPTY = new Item[0];

  @NotNull
  static Item[] toArray(@NotNull ArrayList<Item> items) {
    return items.toArray(EMPTY);
  }
}
