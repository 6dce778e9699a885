package com.alvero.snapshot2;

import com.alvero.heap.stats.DumpFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user's note kept at the end of a snapshot file, after the snapshot data: the note's UTF-8
 * bytes, their count as an int and the 8-byte marker MAGIC. Readers of the data stop at
 * getDataEnd.
 */
public final class SnapshotAnnotations {
  private static final long MAGIC = 0x414E4E4F54415445L;
  private static final int TRAILER_SIZE = 12;

  private SnapshotAnnotations() {
  }

  /**
   * The annotation's byte count, or -1 when the file carries none.
   */
  private static int readLength(@NotNull RandomAccessFile raf) throws IOException {
    long length = raf.length();
    if (length < TRAILER_SIZE) return -1;
    raf.seek(length - TRAILER_SIZE);
    int size = raf.readInt();
    if (raf.readLong() != MAGIC || size < 0 || size > length - TRAILER_SIZE) return -1;
    return size;
  }

  /**
   * The length of the snapshot data, without an annotation.
   */
  public static long getDataEnd(@NotNull File file) {
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      int size = readLength(raf);
      return size < 0 ? raf.length() : raf.length() - TRAILER_SIZE - size;
    }
    catch (IOException e) {
      return file.length();
    }
  }

  @Nullable
  public static String readAnnotation(@NotNull File file) {
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      int size = readLength(raf);
      if (size < 0) return null;
      byte[] bytes = new byte[size];
      raf.seek(raf.length() - TRAILER_SIZE - size);
      raf.readFully(bytes);
      return new String(bytes, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return null;
    }
  }

  /**
   * Only the profiler's own snapshots and HPROF dumps, which are read up to getDataEnd, can carry
   * an annotation.
   */
  public static boolean isAnnotatable(@NotNull File file) {
    try {
      DumpFormat format = SnapshotHeader.open(file).format;
      return format == DumpFormat.HPROF_ALVERO || format == DumpFormat.HPROF_VANILLA;
    }
    catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Replaces the file's annotation; an empty text removes it.
   */
  public static void writeAnnotation(@NotNull File file, @NotNull String text) throws IOException {
    long end = getDataEnd(file);
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      raf.setLength(end);
      if (text.isEmpty()) return;
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      raf.seek(end);
      raf.write(bytes);
      raf.writeInt(bytes.length);
      raf.writeLong(MAGIC);
    }
  }

  @NotNull
  public static String getUnsupportedMessage(@NotNull File file) {
    return "Annotations are not supported for snapshot " + file.getName();
  }
}
