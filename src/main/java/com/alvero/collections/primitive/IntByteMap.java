/*
 * Int-to-byte map built on IntHash. Keys live in the inherited table and values in a byte array of
 * n + 1 slots; the extra slot n holds the value for key 0.
 */
package com.alvero.collections.primitive;

import java.util.Arrays;

/**
 * Map from int keys to byte values, open addressing. A missing key reads as 0.
 */
public class IntByteMap extends IntHash {
  private byte[] values;

  public IntByteMap() {
    this(DEFAULT_EXPECTED, DEFAULT_LOAD_FACTOR);
  }

  public IntByteMap(int expected) {
    this(expected, DEFAULT_LOAD_FACTOR);
  }

  public IntByteMap(int expected, float loadFactor) {
    super(expected, loadFactor);
    values = new byte[n + 1];
  }

  public byte get(int key) {
    final int slot = slot(key);
    return slot < 0 ? 0 : values[slot];
  }

  /** Returns the previous value, or 0. */
  public byte put(int key, byte value) {
    final int slot = insert(key);
    final byte old = values[slot];
    values[slot] = value;
    return old;
  }

  @Override
  void relocate(int[] pos, int length) {
    values = relocated(values, pos, length);
  }

  @Override
  void move(int from, int to) {
    // removeAt calls this when it shifts an entry back into a freed slot, so the value follows its
    // key.
    values[to] = values[from];
  }

  @Override
  void clearSlot(int slot) {
    values[slot] = 0;
  }

  @Override
  void clearValues() {
    Arrays.fill(values, (byte) 0);
  }
}
