package com.alvero.snapshot2;

/**
 * Packing of ints into longs and big-endian conversion between bytes and longs.
 */
public final class ByteUtils {
  private ByteUtils() {
  }

  /**
   * The first int goes into the low 32 bits, the second into the high 32 bits.
   */
  public static long composeLong(int low, int high) {
    return ((long) high << 32) | (low & 0xFFFFFFFFL);
  }

  /**
   * Big-endian value of bytes[from] to bytes[to - 1].
   */
  public static long bytesToLong(byte[] bytes, int from, int to) {
    long result = 0;
    for (int i = from; i < to; i++) {
      result = (result << 8) | (bytes[i] & 0xFF);
    }
    return result;
  }

  public static byte[] longToBytes(long value) {
    byte[] result = new byte[8];
    for (int i = 7; i >= 0; i--) {
      result[i] = (byte) value;
      value >>>= 8;
    }
    return result;
  }
}
