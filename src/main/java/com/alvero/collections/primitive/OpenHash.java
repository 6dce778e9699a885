package com.alvero.collections.primitive;

/**
 * What open addressing over primitive keys (IntHash, LongHash) does the same for every key type:
 * table size and fill, the entry for key 0 and the walk over the slots in use. Key 0 marks a free
 * slot, so the entry for key 0 lives in the extra slot n; subclasses keep their keys and values in
 * arrays of length n + 1, indexed by slot, and a free slot holds the default value.
 */
abstract class OpenHash {
  static final int DEFAULT_EXPECTED = 8;
  static final float DEFAULT_LOAD_FACTOR = 0.75f;

  int n;
  int mask;
  int size;
  boolean hasZero;
  private int maxFill;
  private final float loadFactor;

  OpenHash(int expected, float loadFactor) {
    // A load factor of 1 would leave no free slot to end a probe.
    this.loadFactor = Math.max(0.1f, Math.min(loadFactor, 0.75f));
    setTableSize(tableSize(Math.max(expected, 1), this.loadFactor));
  }

  static int tableSize(int expected, float f) {
    final long s = Math.max(4, Long.highestOneBit((long) Math.ceil(expected / f) - 1) << 1);
    if (s > 1 << 30) throw new IllegalArgumentException("Too large (" + expected + " expected elements)");
    return (int) s;
  }

  static int maxFill(int n, float f) {
    return Math.min((int) Math.ceil(n * f), n - 1);
  }

  /**
   * The values in a new array of the given length, at the slots pos gives (relocate of the maps
   * here and of ObjectHash's).
   */
  static int[] relocated(int[] values, int[] pos, int length) {
    final int[] v = new int[length];
    for (int i = 0; i < pos.length; i++) {
      if (pos[i] >= 0) v[pos[i]] = values[i];
    }
    return v;
  }

  static long[] relocated(long[] values, int[] pos, int length) {
    final long[] v = new long[length];
    for (int i = 0; i < pos.length; i++) {
      if (pos[i] >= 0) v[pos[i]] = values[i];
    }
    return v;
  }

  static byte[] relocated(byte[] values, int[] pos, int length) {
    final byte[] v = new byte[length];
    for (int i = 0; i < pos.length; i++) {
      if (pos[i] >= 0) v[pos[i]] = values[i];
    }
    return v;
  }

  static Object[] relocated(Object[] values, int[] pos, int length) {
    final Object[] v = new Object[length];
    for (int i = 0; i < pos.length; i++) {
      if (pos[i] >= 0) v[pos[i]] = values[i];
    }
    return v;
  }

  /** Moves the values to the slots of a table of the given length; pos[i] is the new slot of slot i, or -1. */
  abstract void relocate(int[] pos, int length);

  /** Fills all value slots with the default value. */
  abstract void clearValues();

  /** Moves the keys to a table of newN slots (and the zero key's), then calls setTableSize and relocate. */
  abstract void rehash(int newN);

  /** Empties all key slots. */
  abstract void clearKeys();

  /** Whether the table slot (below n) holds a key. */
  abstract boolean isUsed(int slot);

  public final int size() {
    return size;
  }

  public final boolean isEmpty() {
    return size == 0;
  }

  final void setTableSize(int newN) {
    n = newN;
    mask = newN - 1;
    maxFill = maxFill(newN, loadFactor);
  }

  /** Whether the table must grow before another key other than 0 goes in. */
  final boolean isFull() {
    return size - (hasZero ? 1 : 0) >= maxFill;
  }

  /** The slot of key 0, or -1. */
  final int zeroSlot() {
    return hasZero ? n : -1;
  }

  /** The slot of key 0, which is added if missing. */
  final int insertZero() {
    if (!hasZero) {
      hasZero = true;
      size++;
    }
    return n;
  }

  /** Shrinks the table to the smallest that holds the present entries. */
  final void trim() {
    final int target = tableSize(Math.max(size, 1), loadFactor);
    if (target < n) rehash(target);
  }

  public void clear() {
    if (size == 0) return;
    clearKeys();
    clearValues();
    size = 0;
    hasZero = false;
  }

  /** The slots in use in iteration order: the zero key's first, then the table's. */
  final int firstSlot() {
    return hasZero ? n : nextSlot(-1);
  }

  /** The next slot in use after the given one, or -1. */
  final int nextSlot(int slot) {
    if (slot == n) slot = -1;
    for (int i = slot + 1; i < n; i++) {
      if (isUsed(i)) return i;
    }
    return -1;
  }
}
