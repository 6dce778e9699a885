package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Open addressing over int keys with linear probing, shared by the int-keyed maps and IntSet.
 * Key 0 marks a free slot, so the entry for key 0 lives in the extra slot n. Subclasses keep
 * their values in arrays of length n + 1, indexed by slot; a free slot holds the default value.
 */
abstract class IntHash {
  static final int DEFAULT_EXPECTED = 8;
  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  int[] keys;
  int n;
  int mask;
  int size;
  boolean hasZero;
  private int maxFill;
  private final float loadFactor;

  IntHash(int expected, float loadFactor) {
    // A load factor of 1 would leave no free slot to end a probe.
    this.loadFactor = Math.max(0.1f, Math.min(loadFactor, 0.75f));
    n = tableSize(Math.max(expected, 1), this.loadFactor);
    mask = n - 1;
    maxFill = maxFill(n, this.loadFactor);
    keys = new int[n + 1];
  }

  static int tableSize(int expected, float f) {
    final long s = Math.max(4, Long.highestOneBit((long) Math.ceil(expected / f) - 1) << 1);
    if (s > 1 << 30) throw new IllegalArgumentException("Too large (" + expected + " expected elements)");
    return (int) s;
  }

  static int maxFill(int n, float f) {
    return Math.min((int) Math.ceil(n * f), n - 1);
  }

  static int mix(int x) {
    final int h = x * 0x9E3779B9;
    return h ^ (h >>> 16);
  }

  /** Moves the values to the slots of a table of the given length; pos[i] is the new slot of slot i, or -1. */
  abstract void relocate(int[] pos, int length);

  /** Copies the value of slot from to slot to. */
  abstract void move(int from, int to);

  /** Puts the default value into the slot. */
  abstract void clearSlot(int slot);

  /** Fills all value slots with the default value. */
  abstract void clearValues();

  public final int size() {
    return size;
  }

  public final boolean isEmpty() {
    return size == 0;
  }

  public final boolean containsKey(int key) {
    return slot(key) >= 0;
  }

  /** The slot of the key, or -1. */
  final int slot(int key) {
    if (key == 0) return hasZero ? n : -1;
    int p = mix(key) & mask;
    int k;
    while ((k = keys[p]) != 0) {
      if (k == key) return p;
      p = (p + 1) & mask;
    }
    return -1;
  }

  /** The slot of the key, which is added if missing; the value of a new slot is the default. */
  final int insert(int key) {
    if (key == 0) {
      if (!hasZero) {
        hasZero = true;
        size++;
      }
      return n;
    }
    int p = mix(key) & mask;
    int k;
    while ((k = keys[p]) != 0) {
      if (k == key) return p;
      p = (p + 1) & mask;
    }
    if (size - (hasZero ? 1 : 0) >= maxFill) {
      rehash(n * 2);
      return insert(key);
    }
    keys[p] = key;
    size++;
    return p;
  }

  /** Removes the entry at the slot, shifting back the entries probed past it. */
  final void removeAt(int p) {
    size--;
    if (p == n) {
      hasZero = false;
      clearSlot(n);
      return;
    }
    while (true) {
      final int last = p;
      p = (p + 1) & mask;
      int k;
      while (true) {
        if ((k = keys[p]) == 0) {
          keys[last] = 0;
          clearSlot(last);
          return;
        }
        final int home = mix(k) & mask;
        if (last <= p ? last >= home || home > p : last >= home && home > p) break;
        p = (p + 1) & mask;
      }
      keys[last] = k;
      move(p, last);
    }
  }

  private void rehash(int newN) {
    final int[] oldKeys = keys;
    final int oldN = n;
    final int newMask = newN - 1;
    final int[] newKeys = new int[newN + 1];
    final int[] pos = new int[oldN + 1];
    for (int i = 0; i < oldN; i++) {
      final int k = oldKeys[i];
      if (k == 0) {
        pos[i] = -1;
        continue;
      }
      int p = mix(k) & newMask;
      while (newKeys[p] != 0) p = (p + 1) & newMask;
      newKeys[p] = k;
      pos[i] = p;
    }
    pos[oldN] = newN;
    keys = newKeys;
    n = newN;
    mask = newMask;
    maxFill = maxFill(newN, loadFactor);
    relocate(pos, newN + 1);
  }

  /** Shrinks the table to the smallest that holds the present entries. */
  final void trim() {
    final int target = tableSize(Math.max(size, 1), loadFactor);
    if (target < n) rehash(target);
  }

  public void clear() {
    if (size == 0) return;
    Arrays.fill(keys, 0);
    clearValues();
    size = 0;
    hasZero = false;
  }

  /** The keys in iteration order. */
  public final int[] keys() {
    final int[] result = new int[size];
    int j = 0;
    if (hasZero) result[j++] = 0;
    for (int i = 0; i < n; i++) {
      if (keys[i] != 0) result[j++] = keys[i];
    }
    return result;
  }

  /** The slots in use in iteration order: the zero key's first, then the table's. */
  final int firstSlot() {
    return hasZero ? n : nextSlot(-1);
  }

  /** The next slot in use after the given one, or -1. */
  final int nextSlot(int slot) {
    if (slot == n) slot = -1;
    for (int i = slot + 1; i < n; i++) {
      if (keys[i] != 0) return i;
    }
    return -1;
  }

  /** The key stored at a slot in use. */
  final int keyAt(int slot) {
    return slot == n ? 0 : keys[slot];
  }
}
