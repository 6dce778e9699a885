/*
 * Steps over the slots in use of an IntKeyedMap, keeping next one slot ahead so hasNext is a plain
 * check.
 */
package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

/**
 * Walks the entries of an IntKeyedMap: hasNext, then advance, then getKey and getValue.
 */
public final class KeyIterator {
  @NotNull private final IntKeyedMap<?> map;
  /**
   * -1 until the first advance; getKey and getValue read this slot, so call advance first.
   */
  private int slot = -1;
  private int next;

  KeyIterator(@NotNull IntKeyedMap<?> map) {
    this.map = map;
    next = map.firstSlot();
  }

  public boolean hasNext() {
    return next >= 0;
  }

  public void advance() {
    if (next < 0) throw new java.util.NoSuchElementException();
    slot = next;
    next = map.nextSlot(slot);
  }

  public int getKey() {
    return map.keyAt(slot);
  }

  public Object getValue() {
    return map.valueAt(slot);
  }
}
