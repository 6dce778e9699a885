package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Open addressing over long keys with linear probing, shared by the long-keyed maps and AddressSet.
 * Key 0 marks a free slot, so the entry for key 0 lives in the extra slot n. Subclasses keep
 * their values in arrays of length n + 1, indexed by slot; a free slot holds the default value.
 */
abstract class LongHash {
  static final int DEFAULT_EXPECTED = 8;
  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  long[] keys;
  int n;
  int mask;
  int size;
  boolean hasZero;
  private int maxFill;
  private final float loadFactor;

  LongHash(int expected, float loadFactor) {
    // A load factor of 1 would leave no free slot to end a probe.
    this.loadFactor = Math.max(0.1f, Math.min(loadFactor, 0.75f));
    n = IntHash.tableSize(Math.max(expected, 1), this.loadFactor);
    mask = n - 1;
    maxFill = IntHash.maxFill(n, this.loadFactor);
    keys = new long[n + 1];
  }

  static int mix(long x) {
    final long h = x * 0x9E3779B97F4A7C15L;
    return (int) (h ^ (h >>> 32));
  }

  /** Moves the values to the slots of a table of the given length; pos[i] is the new slot of slot i, or -1. */
  abstract void relocate(int[] pos, int length);

  /** Fills all value slots with the default value. */
  abstract void clearValues();

  public final int size() {
    return size;
  }

  public final boolean isEmpty() {
    return size == 0;
  }

  public final boolean containsKey(long key) {
    return slot(key) >= 0;
  }

  /** The slot of the key, or -1. */
  final int slot(long key) {
    if (key == 0) return hasZero ? n : -1;
    int p = mix(key) & mask;
    long k;
    while ((k = keys[p]) != 0) {
      if (k == key) return p;
      p = (p + 1) & mask;
    }
    return -1;
  }

  /** The slot of the key, which is added if missing; the value of a new slot is the default. */
  final int insert(long key) {
    if (key == 0) {
      if (!hasZero) {
        hasZero = true;
        size++;
      }
      return n;
    }
    int p = mix(key) & mask;
    long k;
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

  private void rehash(int newN) {
    final long[] oldKeys = keys;
    final int oldN = n;
    final int newMask = newN - 1;
    final long[] newKeys = new long[newN + 1];
    final int[] pos = new int[oldN + 1];
    for (int i = 0; i < oldN; i++) {
      final long k = oldKeys[i];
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
    maxFill = IntHash.maxFill(newN, loadFactor);
    relocate(pos, newN + 1);
  }

  /** Shrinks the table to the smallest that holds the present entries. */
  final void trim() {
    final int target = IntHash.tableSize(Math.max(size, 1), loadFactor);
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
  public final long[] keys() {
    final long[] result = new long[size];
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
  final long keyAt(int slot) {
    return slot == n ? 0 : keys[slot];
  }
}
