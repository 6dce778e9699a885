package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Open addressing over object keys with linear probing, shared by the object-keyed maps. A null
 * key slot is free, so keys must not be null. Subclasses keep their values in arrays indexed by
 * slot, and may replace hashing and equality of keys.
 */
abstract class ObjectHash<K> {
  Object[] keys;
  int mask;
  int size;
  private int maxFill;

  ObjectHash() {
    final int n = OpenHash.tableSize(OpenHash.DEFAULT_EXPECTED, OpenHash.DEFAULT_LOAD_FACTOR);
    keys = new Object[n];
    mask = n - 1;
    maxFill = OpenHash.maxFill(n, OpenHash.DEFAULT_LOAD_FACTOR);
  }

  int hashOf(K key) {
    return key.hashCode();
  }

  boolean sameKeys(K a, K b) {
    return a.equals(b);
  }

  /** Moves the values to the slots of a table of the given length; pos[i] is the new slot of slot i, or -1. */
  abstract void relocate(int[] pos, int length);

  /** Fills all value slots with the default value. */
  abstract void clearValues();

  private int home(K key) {
    return IntHash.mix(hashOf(key)) & mask;
  }

  public final int size() {
    return size;
  }

  public final boolean isEmpty() {
    return size == 0;
  }

  /** The slot of the key, or -1. */
  @SuppressWarnings("unchecked")
  final int slot(K key) {
    int p = home(key);
    Object k;
    while ((k = keys[p]) != null) {
      if (sameKeys((K) k, key)) return p;
      p = (p + 1) & mask;
    }
    return -1;
  }

  /** The slot of the key, which is added if missing; the value of a new slot is the default. */
  @SuppressWarnings("unchecked")
  final int insert(K key) {
    int p = home(key);
    Object k;
    while ((k = keys[p]) != null) {
      if (sameKeys((K) k, key)) return p;
      p = (p + 1) & mask;
    }
    if (size >= maxFill) {
      rehash(keys.length * 2);
      return insert(key);
    }
    keys[p] = key;
    size++;
    return p;
  }

  @SuppressWarnings("unchecked")
  private void rehash(int newN) {
    final Object[] oldKeys = keys;
    final Object[] newKeys = new Object[newN];
    final int[] pos = new int[oldKeys.length];
    keys = newKeys;
    mask = newN - 1;
    maxFill = OpenHash.maxFill(newN, OpenHash.DEFAULT_LOAD_FACTOR);
    for (int i = 0; i < oldKeys.length; i++) {
      final Object k = oldKeys[i];
      if (k == null) {
        pos[i] = -1;
        continue;
      }
      int p = home((K) k);
      while (newKeys[p] != null) p = (p + 1) & mask;
      newKeys[p] = k;
      pos[i] = p;
    }
    relocate(pos, newN);
  }

  public void clear() {
    if (size == 0) return;
    Arrays.fill(keys, null);
    clearValues();
    size = 0;
  }

  /** The keys in iteration order. */
  public final Object[] keys() {
    final Object[] result = new Object[size];
    int j = 0;
    for (Object k : keys) {
      if (k != null) result[j++] = k;
    }
    return result;
  }
}
