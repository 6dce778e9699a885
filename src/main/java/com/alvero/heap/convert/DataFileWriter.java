/*
 * Writes big-endian primitives and byte arrays through a buffered DataOutputStream and keeps a
 * running total of bytes written. position() reports that total, which is the file offset of the
 * next write, even before the buffer reaches the disk. close flushes and closes the stream.
 */
package com.alvero.heap.convert;

import com.alvero.util.Checks;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class DataFileWriter implements Closeable {
  private final DataOutputStream out;
  private long bytesWritten;

  /**
   * @param file output file
   */
  public DataFileWriter(@NotNull File file) throws FileNotFoundException {
    out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
  }

  /**
   * @return number of bytes already written
   */
  public long position() {
    return bytesWritten;
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

  public void writeInt(int value) throws IOException {
    out.writeInt(value);
    bytesWritten += 4L;
  }

  public void writeLong(long value) throws IOException {
    out.writeLong(value);
    bytesWritten += 8L;
  }

  public void writeShort(int value) throws IOException {
    out.writeShort(value);
    bytesWritten += 2L;
  }

  public void writeByte(int value) throws IOException {
    // Only the low 8 bits are written, so 0x1FF is stored as 0xFF, and the count grows by exactly
    // one.
    out.write(value);
    bytesWritten += 1L;
  }

  /**
   * Only the specified number of bytes, not necessary the whole array.
   */
  public void writeBytes(@NotNull byte[] array, int size) throws IOException {
    // A negative size is rejected before anything is written, so bytesWritten stays in step with
    // the stream.
    if (size < 0) Checks.fail();
    out.write(array, 0, size);
    bytesWritten += size;
  }

  public void write(@NotNull byte[] array) throws IOException {
    writeBytes(array, array.length);
  }
}
