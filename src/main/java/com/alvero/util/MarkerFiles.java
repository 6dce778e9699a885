package com.alvero.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Files in the user's home directory, named a prefix followed by a port, by which running
 * programs advertise the port they listen on.
 */
public final class MarkerFiles {
  @NotNull
  private static File directory() {
    return new File(System.getProperty("user.home", "."));
  }

  /**
   * The marker is removed when the JVM exits. Returns null when it cannot be created.
   */
  @Nullable
  public static File create(@NotNull String prefix, int port) {
    File file = new File(directory(), prefix + port);
    try {
      if (!file.createNewFile() && !file.exists()) {
        return null;
      }
    } catch (IOException e) {
      Logger2.Log.warn("Cannot create marker " + file, e);
      return null;
    }
    file.deleteOnExit();
    return file;
  }

  /**
   * The markers with this prefix, oldest first.
   */
  @NotNull
  public static File[] find(@NotNull String prefix) {
    File[] files = directory().listFiles((dir, name) -> name.startsWith(prefix));
    if (files == null) {
      return new File[0];
    }
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    return files;
  }
}
