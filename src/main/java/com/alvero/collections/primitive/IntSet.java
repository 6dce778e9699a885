package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Set of ints, open addressing without boxing.
 */
public class IntSet extends IntHash {
  public IntSet() {
    this(DEFAULT_EXPECTED, DEFAULT_LOAD_FACTOR);
  }

  public IntSet(int expected) {
    this(expected, DEFAULT_LOAD_FACTOR);
  }

  public IntSet(int expected, float loadFactor) {
    super(expected, loadFactor);
  }

  /** Returns true if the value was not in the set. */
  public boolean add(int value) {
    final int before = size;
    insert(value);
    return size != before;
  }

  public boolean contains(int value) {
    return slot(value) >= 0;
  }

  /** Returns true if the value was in the set. */
  public boolean remove(int value) {
    final int slot = slot(value);
    if (slot < 0) return false;
    removeAt(slot);
    return true;
  }

  @NotNull
  public int[] toArray() {
    return keys();
  }

  /** The first value in iteration order, or null for an empty set. */
  @Nullable
  public Integer firstOrNull() {
    final int slot = firstSlot();
    return slot < 0 ? null : keyAt(slot);
  }

  /** Visits the values until the procedure returns false; returns false if it stopped early. */
  public boolean forEachWhile(@NotNull IntProcedure procedure) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!procedure.execute(keyAt(s))) return false;
    }
    return true;
  }

  @NotNull
  public IntIterator iterator() {
    return new IntIterator() {
      private int next = firstSlot();

      @Override
      public boolean hasNext() {
        return next >= 0;
      }

      @Override
      public int next() {
        if (next < 0) throw new java.util.NoSuchElementException();
        final int value = keyAt(next);
        next = nextSlot(next);
        return value;
      }
    };
  }

  @Override
  void relocate(int[] pos, int length) {
  }

  @Override
  void move(int from, int to) {
  }

  @Override
  void clearSlot(int slot) {
  }

  @Override
  void clearValues() {
  }
}
