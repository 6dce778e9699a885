/*
 * Writes a stream of longs to a file through two direct buffers that take turns. writeLong fills
 * one buffer. When it is full, flush swaps the two buffers and starts an asynchronous channel
 * write of the full one at filePosition, so filling can continue while the write runs.
 * awaitPending blocks on the previous write, reissues partial writes and advances filePosition. It
 * runs before every swap and on close. Close flushes the remaining bytes and waits, and it closes
 * the channel even when either step fails.
 */
package com.alvero.heap.convert;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

final class AsyncFileWriter {
  public static final int CHUNK_SIZE = 128 * 1024;

  private final AsynchronousFileChannel channel;
  private ByteBuffer writeBuffer;
  private Future<Integer> pendingWrite;
  private ByteBuffer flushingBuffer;
  private long filePosition;

  public AsyncFileWriter(@NotNull File file, @NotNull ByteOrder order) throws IOException {
    filePosition = 0;
    channel = AsynchronousFileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);

    // Each buffer holds 1,048,576 bytes, which is 131,072 longs; the byte order set here governs
    // putLong.
    flushingBuffer = ByteBuffer.allocateDirect(CHUNK_SIZE * 8);
    flushingBuffer.order(order);
    writeBuffer = ByteBuffer.allocateDirect(CHUNK_SIZE * 8);
    writeBuffer.order(order);
  }

  public synchronized void close() throws IOException {
    try {
      flush();
      awaitPending();
    } finally {
      channel.close();
    }
  }

  public void writeLong(long l) throws IOException {
    writeBuffer.putLong(l);
    if (!writeBuffer.hasRemaining()) {
      flush();
    }
  }

  public void flush() throws IOException {
    // The wait must come before the swap, because the channel may still be reading flushingBuffer,
    // and the swap hands that buffer back for filling.
    awaitPending();
    writeBuffer.flip();
    ByteBuffer buf = flushingBuffer;
    flushingBuffer = writeBuffer;
    writeBuffer = buf;

    // filePosition counts only completed writes, so this buffer lands directly after everything
    // written so far.
    pendingWrite = channel.write(flushingBuffer, filePosition);
    writeBuffer.clear();
  }

  private void awaitPending() throws IOException {
    if (pendingWrite == null) return;
    while (true) {
      int bytes;
      try {
        bytes = pendingWrite.get();
      } catch (Exception ex) {
        throw new IOException(ex);
      }
      if (bytes < 0) throw new IOException("Write failed: bytes=" + bytes);
      filePosition += bytes;
      // On a partial write the leftover bytes are reissued at the advanced position until the
      // buffer is drained.
      if (!flushingBuffer.hasRemaining()) break;
      pendingWrite = channel.write(flushingBuffer, filePosition);
    }
  }
}
