/*
 * Stores a positive byte count per integer id in one byte when it can. A size that is a multiple
 * of 4 and at most 1016 is kept as size/4 in the byte array. Any other size is put in a primitive
 * map, and its byte is set to the marker. add reads the current value, adds to it and writes it
 * back through the same encoding.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntLongMap;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;

/** Maps object ids to positive number of bytes */
public final class CompressedSizeTable {
  /**
   * Packed sizes are stored divided by 4, so the two low bits must be zero.
   */
  private static final int SHIFT = 2;
  private static final int BYTE_RANGE = 1 << 8;
  private static final byte OVERFLOW_MARKER = -1;
  private static final long LOW_BITS_MASK = (1 << SHIFT) - 1;

  private final int mySize;
  private final byte[] packed;
  private final IntLongMap overflow = new IntLongMap(1000, 0.75f);

  public CompressedSizeTable(int size) {
    mySize = size;
    packed = new byte[size];
  }

  public long read(int id) {
    final byte data = packed[id];
    if (data == OVERFLOW_MARKER) {
      return overflow.get(id);
    } else {
      // Masking undoes sign extension, so a byte of 0x80 reads as 128 << 2 = 512 instead of a
      // negative number.
      return (data & 0xFF) << SHIFT;
    }
  }

  public void write(int id, long size) {
    // Zero and negative sizes are rejected, so a packed byte of zero can only mean an id that was
    // never written.
    if (size <= 0) throw new UnexpectedTypeException(size);

    // Quotients stay below 255, so 0xFF stays free as the marker: 1016 packs to 254, while 1020
    // and 6 go to the map.
    if ((size & LOW_BITS_MASK) == 0 && size >> SHIFT < BYTE_RANGE - 1) {
      packed[id] = (byte) (size >> SHIFT);
    } else {
      packed[id] = OVERFLOW_MARKER;
      overflow.put(id, size);
    }
  }

  public long add(int id, long delta) {
    if (id < 0) Assertions.assertionFailed();
    long result = read(id) + delta;
    write(id, result);
    return result;
  }

  @NotNull
  public String describe() {
    return mySize + " " + overflow.size() + " (" + (100L * overflow.size() / mySize) + "%)";
  }
}
