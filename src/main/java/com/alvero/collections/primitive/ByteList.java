/*
 * Appends bytes to an array that starts with 64 slots and doubles when full; clear keeps the array
 * and only resets the count.
 */
package com.alvero.collections.primitive;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * Growing list of bytes.
 */
public class ByteList {
  private byte[] data = new byte[64];
  private int size;

  public void add(byte value) {
    if (size == data.length) data = Arrays.copyOf(data, data.length * 2);
    data[size++] = value;
  }

  public void clear() {
    size = 0;
  }
}
