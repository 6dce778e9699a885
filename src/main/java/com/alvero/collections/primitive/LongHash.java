package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Open addressing over long keys with linear probing, shared by the long-keyed maps and AddressSet
 * (see OpenHash for the table).
 */
abstract class LongHash extends OpenHash {
  long[] keys;

  LongHash(int expected, float loadFactor) {
    super(expected, loadFactor);
    keys = new long[n + 1];
  }

  static int mix(long x) {
    final long h = x * 0x9E3779B97F4A7C15L;
    return (int) (h ^ (h >>> 32));
  }

  public final boolean containsKey(long key) {
    return slot(key) >= 0;
  }

  /** The slot of the key, or -1. */
  final int slot(long key) {
    if (key == 0) return zeroSlot();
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
    if (key == 0) return insertZero();
    int p = mix(key) & mask;
    long k;
    while ((k = keys[p]) != 0) {
      if (k == key) return p;
      p = (p + 1) & mask;
    }
    if (isFull()) {
      rehash(n * 2);
      return insert(key);
    }
    keys[p] = key;
    size++;
    return p;
  }

  @Override
  final void rehash(int newN) {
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
    setTableSize(newN);
    relocate(pos, newN + 1);
  }

  @Override
  final void clearKeys() {
    Arrays.fill(keys, 0);
  }

  @Override
  final boolean isUsed(int slot) {
    return keys[slot] != 0;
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

  /** The key stored at a slot in use. */
  final long keyAt(int slot) {
    return slot == n ? 0 : keys[slot];
  }
}
