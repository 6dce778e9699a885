/*
 * Holds up to BUFFER_BYTES of record data in memory behind a single cursor. copyTo and reserve
 * fill or hand out space at the cursor, and the read methods then decode big-endian values from
 * the same cursor. reset rewinds it so the array can be reused for the next batch. Only readArray
 * checks bounds.
 */
package com.alvero.heap.convert;

import com.alvero.util.ByteConsumer;
import com.alvero.util.Checks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ByteArrayBuffer implements DataSink {
  private final byte[] data = new byte[ParallelSnapshotReader.BUFFER_BYTES];
  private int position;

  // DataSink
  @Override
  public void readFully(@NotNull byte[] buffer, int bytes) {
    // Copies out of this buffer into the caller's array, consuming bytes at the
    // cursor.
    System.arraycopy(data, position, buffer, 0, bytes);
    position += bytes;
  }

  /**
   * Returns the whole backing array, not a slice, so a caller must take getPosition before this
   * call to know where its bytes begin.
   */
  public byte[] reserve(int bytes) {
    position += bytes;
    return data;
  }

  public void copyTo(@NotNull DataFileReader reader, long bytes) {
    // Fills the array straight from the file at the cursor, with bytes cast to int.
    reader.readBlock(data, position, (int)bytes);
    position += bytes;
  }

  public int readUnsignedByte() {
    return (int) data[position++] & 0xFF;
  }

  @Override
  public int readInt() {
    // Big-endian: only the first byte is left signed, so it carries the sign. For example, bytes
    // 00 00 01 02 give 258.
    int value =
      (data[position] << 24) +
        ((data[position + 1] & 0xFF) << 16) +
        ((data[position + 2] & 0xFF) << 8) +
        (data[position + 3] & 0xFF);
    position += 4;
    return value;
  }

  @Override
  public long readLong() {
    // The low three bytes are combined as ints, which stay non-negative below 2^24, so adding them
    // to the long is unaffected.
    long value =
      ((long) data[position] << 56) +
        ((long) (data[position + 1] & 0xFF) << 48) +
        ((long) (data[position + 2] & 0xFF) << 40) +
        ((long) (data[position + 3] & 0xFF) << 32) +
        ((long) (data[position + 4] & 0xFF) << 24) +
        ((data[position + 5] & 0xFF) << 16) +
        ((data[position + 6] & 0xFF) << 8) +
        (data[position + 7] & 0xFF);

    position += 8;
    return value;
  }

  @Override
  public void skip(long bytes) {
    this.position += bytes;
  }

  @NotNull
  @Override
  public ContentKind readArray(@Nullable Runnable pimpleRunnable, @NotNull ByteConsumer byteConsumer, long count, int recordSize) {
    if (count < 0) Checks.fail();
    if (recordSize <= 0) Checks.fail();

    if (count == 0) return ContentKind.EMPTY;
    // The whole region goes to the consumer, and then its records are classified. For example,
    // with recordSize 2 and bytes 00 01 00 01, the first record is 1 and both records match, so
    // the result is ALL_SAME_NON_ZERO; all-zero bytes give ALL_ZEROS.
    long totalSize = count * recordSize;
    if (remaining() < totalSize) Checks.fail();
    int size = (int)totalSize;

    ContentKind result = ContentKind.ALL_ZEROS;
    long prevRecord = 0;
    int pos = position;

    position += size;
    byteConsumer.accept(data, pos, pos + size);

    for(int i = 0; i < recordSize; i++) {
      // Each record is packed big-endian into a long, so that records can be compared as single
      // values.
      prevRecord = (prevRecord << 8) | (0xFFL & data[pos+i]);
    }

    if (prevRecord != 0) {
      result = ContentKind.ALL_SAME_NON_ZERO;
    }
    // compare every record with the first one
    long currentRecord = 0;
    for(int i = 0; i < size; i++) {
      currentRecord = (currentRecord << 8) | (0xFFL & data[pos+i]);
      if ((i+1) % recordSize == 0) {
        if (currentRecord != prevRecord) {
          result = ContentKind.OTHER;
          break;
        }
        currentRecord = 0;
      }
    }
    return result;
  }

  public int remaining() {
    return data.length - position;
  }

  public void reset() {
    position = 0;
  }

  @Override
  public long getPosition() {
    return position;
  }
}
