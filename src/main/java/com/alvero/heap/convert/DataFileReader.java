/*
 * Reads a file through a buffered DataInputStream. Checked I/O errors from the DataSink methods
 * are rethrown unchecked through sneakyThrow. Strings and lengths are int-prefixed, and negative
 * lengths other than the -1 null marker are rejected with a SnapshotException that names the file.
 * skip moves forward either by reading into the scratch array or by the stream's own skip.
 * readArray streams large arrays in chunks the size of the scratch array: it passes each chunk to
 * a consumer, classifies the contents and runs a progress task about every 100 MiB.
 */
package com.alvero.heap.convert;

import com.alvero.util.ByteConsumer;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;
import com.alvero.snapshot2.DataReader;
import com.alvero.snapshot2.SnapshotException;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Buffered big-endian reader that counts consumed bytes in position, reported by getPosition().
 */
public final class DataFileReader implements DataSink, DataReader, Closeable {
  private final DataInputStream input;
  /**
   * This scratch array is reused by short skips and by readArray chunks, so its length sets both
   * the chunk size and the skip threshold.
   */
  private final byte[] buffer = new byte[64 * 1024];
  private long position;
  private final File file;

  public DataFileReader(File file) throws FileNotFoundException {
    this(file, 64 * 1024);
  }

  public DataFileReader(File file, int bufferSize) throws FileNotFoundException {
    this.file = file;
    // bufferSize sizes only the BufferedInputStream; the scratch array stays at 64 KiB.
    input = new DataInputStream(new BufferedInputStream(new FileInputStream(file), bufferSize));
  }

  @Override public void close() throws IOException {
    input.close();
  }

  // DataSink
  @Override public void readFully(byte[] buffer, int bytes) {
    // Reads the next bytes from the file into the given array.
    readBlock(buffer,0, bytes);
  }

  /**
   * @param buffer buffer
   * @see DataInputStream#readFully(byte[])
   */
  public void readFully(byte[] buffer) {
    readBlock(buffer, 0, buffer.length);
  }

  /**
   * @see DataInputStream#readFully(byte[], int, int)
   */
  public void readBlock(byte[] buffer, int offset, int byteCount) {
    try {
      input.readFully(buffer, offset, byteCount);
      // position grows only after the whole block has been read.
      position += byteCount;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public int readUnsignedByte() throws IOException {
    position++;
    return input.readUnsignedByte();
  }

  public byte readByte() throws IOException {
    position++;
    return input.readByte();
  }

  public int readUnsignedShort() throws IOException {
    position += 2;
    return input.readUnsignedShort();
  }

  public short readShort() throws IOException {
    position += 2;
    return input.readShort();
  }

  @Override
  public int readInt() {
    try {
      // Here, unlike readBlock, position is advanced before the stream read.
      position += 4;
      return input.readInt();
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  @Override
  public long readLong() {
    try {
      position += 8;
      return input.readLong();
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  @Override
  public int readLength() {
    int result = readInt();
    if (result < 0) {
      throw new SnapshotException(file, "invalid value: " + result);
    }
    return result;
  }

  /**
   * @return never null
   */
  @Override
  @NotNull
  public String readString() {
    String result = readNullableString();
    if (result == null) {
      throw new SnapshotException(file, "null string");
    }
    return result;
  }

  @Override
  @Nullable
  public String readNullableString() {
    // A prefix of -1 means null, and 0 gives "" without reading. Otherwise exactly length bytes
    // are read and decoded with StringUtils.CHARSET.
    int length = readInt();
    if (length == -1) {
      return null;
    }
    if (length == 0) {
      return "";
    }
    byte[] buffer = new byte[length];
    readFully(buffer);
    return new String(buffer, 0, length, StringUtils.CHARSET);
  }

  public void skipElements(int count, int width) throws IOException {
    // The product is formed in long, so 2^30 elements of width 8 do not overflow int.
    skip((long) count * width);
  }

  @Override public void skip(long bytesToSkip) throws IOException {
    if (bytesToSkip < 0) throw new IllegalArgumentException("Invalid bytesToSkip: " + bytesToSkip);

    // Skips of up to 64 KiB go through readFully, which updates position itself. Longer skips use
    // the stream's skip, so position is added here.
    if (bytesToSkip > buffer.length) {
      skipSlow(bytesToSkip);
      position += bytesToSkip;
    } else {
      readFully(buffer, (int)bytesToSkip);
    }
  }

  private void skipSlow(long bytesToSkip) throws IOException {
    if (bytesToSkip < 0) throw new IllegalArgumentException("Invalid bytesToSkip: " + bytesToSkip);

    long remaining = bytesToSkip;
    int zeroCount = 0;
    // The stream's skip may return 0 without reaching the end. Five zeros in a row, or a negative
    // result, stop the loop, and any bytes left over raise an EOFException that reports how far
    // the skip got.
    while (remaining > 0) {
      long skipped = input.skip(remaining);
      if (skipped == 0) {
        zeroCount++;
        if (zeroCount == 5) break;
      } else {
        zeroCount = 0;
      }
      if (skipped < 0) break;
      remaining -= skipped;
    }

    if (remaining != 0) {
      throw new EOFException("Skipped "+ (bytesToSkip - remaining) + " instead of " + bytesToSkip);
    }
  }

  @NotNull
  @Override
  public ContentKind readArray(@Nullable Runnable pimpleRunnable, @NotNull ByteConsumer byteConsumer, long count, int recordSize) {
    if (count < 0) {
      throw new SnapshotException(file, "invalid elementCount: " + count);
    }
    if (recordSize <= 0) {
      throw new SnapshotException(file, "invalid elementSize: " + recordSize);
    }

    if (count == 0) return ContentKind.EMPTY;
    // Reads count * recordSize bytes in 64 KiB chunks, passing each chunk to the consumer and
    // classifying the content as in ByteArrayBuffer.readArray.
    long totalSize = count * recordSize;
    ContentKind result = ContentKind.ALL_ZEROS;
    long prevRecord = 0;
    boolean skipCompare = true;
    int pimpleCounter = 0;
    while (totalSize > 0) {
      // A chunk is at most 65,536 bytes. For example, 100,000 bytes are read as 65,536 and then
      // 34,464.
      int size = MathUtil.min(totalSize, buffer.length);
      readFully(buffer, size);
      byteConsumer.accept(buffer, size);

      // The reference record is taken once, from the start of the first chunk.
      if (skipCompare) {
        skipCompare = false;
        for(int i = 0; i < recordSize; i++) {
          prevRecord = (prevRecord << 8) | (0xFFL & buffer[i]);
        }

        if (prevRecord != 0) {
          result = ContentKind.ALL_SAME_NON_ZERO;
        }
      }
      // Once the result is OTHER, later chunks are still read and passed to the consumer but are
      // no longer compared.
      if (result != ContentKind.OTHER) {
        long currentRecord = 0;
        // The per-record counter restarts with each chunk. For recordSize 1, 2, 4 or 8, 65,536 is
        // a multiple of it, so every record lies inside one chunk.
        for(int i = 0; i < size; i++) {
          currentRecord = (currentRecord << 8) | (0xFFL & buffer[i]);
          if ((i+1) % recordSize == 0) {
            if (currentRecord != prevRecord) {
              result = ContentKind.OTHER;
              break;
            }
            currentRecord = 0;
          }
        }
      }

      totalSize -= size;
      if (pimpleRunnable != null) {
        pimpleCounter += size;
        // 104857600 bytes is 100 MiB. The task runs once more than that has been read since its
        // last run.
        if (pimpleCounter > 104857600) {
          pimpleRunnable.run();
          pimpleCounter = 0;
        }
      }
    }
    return result;
  }

  @Override
  public long getPosition() {
    return position;
  }

  /**
   * Rethrows the given throwable without declaring its checked type.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Because of erasure the cast is unchecked, so the original throwable propagates unchanged.
    // Callers write "throw sneakyThrow(...)" so the compiler sees the method ending.
    throw (T) thrown;
  }
}
