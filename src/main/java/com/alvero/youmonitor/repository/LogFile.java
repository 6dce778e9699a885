package com.alvero.youmonitor.repository;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * One log of a repository: a file "BUILD-N.log" written by process N of build BUILD. Logs of one
 * build are read together as one Session2.
 */
public abstract class LogFile {
  @NotNull
  public static final String EXTENSION = ".log";

  @NotNull
  private final String id;
  private final long lastModified;
  private final long size;

  protected LogFile(@NotNull String fileName, long lastModified, long size) {
    this.id = fileName.endsWith(EXTENSION) ? fileName.substring(0, fileName.length() - EXTENSION.length()) : fileName;
    this.lastModified = lastModified;
    this.size = size;
  }

  public static boolean isLogName(@NotNull String fileName) {
    return fileName.endsWith(EXTENSION) && !fileName.startsWith(".");
  }

  /**
   * The file name without the extension.
   */
  @NotNull
  public final String getId() {
    return id;
  }

  /**
   * The id up to its last '-': "b7-2" belongs to build "b7". An id without '-' is a build of its
   * own.
   */
  @NotNull
  public final String getBuildId() {
    int dash = id.lastIndexOf('-');
    return dash > 0 ? id.substring(0, dash) : id;
  }

  public final long getLastModified() {
    return lastModified;
  }

  public final long getSize() {
    return size;
  }

  /**
   * Same log, same content as far as time and size tell.
   */
  public final boolean isSameVersion(@NotNull LogFile other) {
    return id.equals(other.id) && lastModified == other.lastModified && size == other.size;
  }

  @NotNull
  public abstract InputStream openStream() throws IOException;

  @Override
  public String toString() {
    return id;
  }
}
