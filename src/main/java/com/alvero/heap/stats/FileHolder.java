/*
 * Keeps a RandomAccessFile and registers it with CleanupRegistry so that the file is closed
 * through that registry.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.CleanupRegistry;

import java.io.RandomAccessFile;

import org.jetbrains.annotations.NotNull;

public final class FileHolder {
  final RandomAccessFile file;

  public FileHolder(@NotNull RandomAccessFile file) {
    this.file = file;
    // The registration is tied to this holder, and its action is the file's close().
    CleanupRegistry.register(this, file::close);
  }
}
