package com.alvero.util;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text files read and written without checked exceptions, for stores that load at start and save
 * on a schedule: a file that cannot be read gives null, a failed write is rethrown unchecked.
 */
public final class FileIO {
  private FileIO() {
  }

  @Nullable
  public static String readText(@NotNull File file) {
    try {
      return file.isFile() ? FileUtils.readText(file) : null;
    } catch (IOException e) {
      Logger2.Log.warn("Cannot read " + file + ": " + e);
      return null;
    }
  }

  public static void writeText(@NotNull File file, @NotNull String text) {
    try {
      FileUtils.writeText(file, text);
    } catch (IOException e) {
      throw new WrappedException(e);
    }
  }
}
