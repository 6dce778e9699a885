package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Open addressing over int keys with linear probing, shared by the int-keyed maps and IntSet
 * (see OpenHash for the table).
 */
abstract class IntHash extends OpenHash {
  int[] keys;

  IntHash(int expected, float loadFactor) {
    super(expected, loadFactor);
    keys = new int[n + 1];
  }

  static int mix(int x) {
    final int h = x * 0x9E3779B9;
    return h ^ (h >>> 16);
  }

  /** Copies the value of slot from to slot to. */
  abstract void move(int from, int to);

  /** Puts the default value into the slot. */
  abstract void clearSlot(int slot);

  public final boolean containsKey(int key) {
    return slot(key) >= 0;
  }

  /** The slot of the key, or -1. */
  final int slot(int key) {
    if (key == 0) return zeroSlot();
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
    if (key == 0) return insertZero();
    int p = mix(key) & mask;
    int k;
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

  @Override
  final void rehash(int newN) {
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
  public final int[] keys() {
    final int[] result = new int[size];
    int j = 0;
    if (hasZero) result[j++] = 0;
    for (int i = 0; i < n; i++) {
      if (keys[i] != 0) result[j++] = keys[i];
    }
    return result;
  }

  /** The key stored at a slot in use. */
  final int keyAt(int slot) {
    return slot == n ? 0 : keys[slot];
  }
}
