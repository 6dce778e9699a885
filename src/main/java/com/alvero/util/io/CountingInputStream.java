/*
 * Wraps a stream and keeps a running total of the bytes that reads return and that skip passes
 * over, readable at any time through getByteCount.
 */
package com.alvero.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the bytes read (and skipped) through it.
 */
public final class CountingInputStream extends FilterInputStream {
  private long byteCount;

  public CountingInputStream(@NotNull InputStream in) {
    super(in);
  }

  public long getByteCount() {
    return byteCount;
  }

  @Override
  public int read() throws IOException {
    int result = in.read();
    // End of stream (-1) adds nothing to the count.
    if (result != -1) byteCount++;
    return result;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int result = in.read(b, off, len);
    // A read that returns 0 or -1 leaves the count unchanged.
    if (result > 0) byteCount += result;
    return result;
  }

  @Override
  public long skip(long n) throws IOException {
    long result = in.skip(n);
    byteCount += result;
    return result;
  }

  @Override
  public boolean markSupported() {
    // Mark and reset are refused, so a reset can never reread bytes that were already counted.
    return false;
  }
}
