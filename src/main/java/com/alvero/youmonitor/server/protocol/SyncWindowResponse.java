/*
 * Gson reads the reply's "files" array into FileEntry objects, each with a name, a byte size and a
 * last-modified time; files stays null when the key is absent.
 */
package com.alvero.youmonitor.server.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files of a repository modified in the requested window.
 */
public final class SyncWindowResponse extends Message {
  @SerializedName("files")
  @Nullable
  public ArrayList<FileEntry> files;

  /**
   * One file of the window. name is declared nullable even though the constructor takes a non-null
   * one.
   */
  public static final class FileEntry {
    @SerializedName("name")
    @Nullable
    public final String name;

    @SerializedName("size")
    public final long size;

    @SerializedName("lastModified")
    public final long lastModified;

    public FileEntry(@NotNull String name, long size, long lastModified) {
      this.name = name;
      this.size = size;
      this.lastModified = lastModified;
    }

    public long getLastModified() {
      return lastModified;
    }
  }
}
