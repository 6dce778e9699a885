package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * Map from int keys to int values, open addressing. A missing key reads as 0.
 */
public class IndexMap extends IntHash {
  private int[] values;

  public IndexMap() {
    this(DEFAULT_EXPECTED, DEFAULT_LOAD_FACTOR);
  }

  public IndexMap(int expected) {
    this(expected, DEFAULT_LOAD_FACTOR);
  }

  public IndexMap(int expected, float loadFactor) {
    super(expected, loadFactor);
    values = new int[n + 1];
  }

  public int get(int key) {
    final int slot = slot(key);
    return slot < 0 ? 0 : values[slot];
  }

  /** Returns the previous value, or 0. */
  public int put(int key, int value) {
    final int slot = insert(key);
    final int old = values[slot];
    values[slot] = value;
    return old;
  }

  /** Adds delta to the value of the key (0 when missing) and returns the sum. */
  public int add(int key, int delta) {
    final int slot = insert(key);
    return values[slot] += delta;
  }

  /** Returns the removed value, or 0. */
  public int remove(int key) {
    final int slot = slot(key);
    if (slot < 0) return 0;
    final int old = values[slot];
    removeAt(slot);
    return old;
  }

  /** Visits the entries until the visitor returns false; returns false if it stopped early. */
  public boolean forEach(@NotNull CaptureView visitor) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!visitor.execute(keyAt(s), values[s])) return false;
    }
    return true;
  }

  /** Visits the keys until the procedure returns false; returns false if it stopped early. */
  public boolean forEachKey(@NotNull IntProcedure procedure) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      if (!procedure.execute(keyAt(s))) return false;
    }
    return true;
  }

  /** Replaces each value with what the operation returns for it, in iteration order. */
  public void assignOffsets(@NotNull IndexOperation operation) {
    for (int s = firstSlot(); s >= 0; s = nextSlot(s)) {
      values[s] = operation.execute(values[s]);
    }
  }

  /** Called once all entries are in: the table shrinks to fit them. */
  public void finish() {
    trim();
  }

  @Override
  void relocate(int[] pos, int length) {
    values = relocated(values, pos, length);
  }

  @Override
  void move(int from, int to) {
    values[to] = values[from];
  }

  @Override
  void clearSlot(int slot) {
    values[slot] = 0;
  }

  @Override
  void clearValues() {
    Arrays.fill(values, 0);
  }
}
