/*
 * Holds one snapshot file with its header and index. Its creation time is computed once at
 * construction, and its annotation is read from disk on first request and kept for later calls.
 */
package com.alvero.snapshot;

import com.alvero.snapshot2.SnapshotAnnotations;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.util.StringUtils;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SnapshotFile implements SnapshotNode {
  public static final SnapshotFile[] EMPTY = new SnapshotFile[0];

  @NotNull
  public File file;

  @NotNull
  public final SnapshotHeader source;

  public final int index;


  /**
   * Computed only in the constructor, so reassigning the public file field leaves it unchanged.
   */
  final long creationTime;
  @Nullable
  public String annotation;

  public SnapshotFile(@NotNull File file, @NotNull SnapshotHeader source, int index) {
    this.file = file;
    this.source = source;
    this.index = index;
    this.creationTime = SnapshotHeader.getCreationTime(file, source);
  }

  @NotNull
  String getFileName() {
    return file.getName();
  }

  @NotNull
  public String getAnnotation() {
    String result = annotation;
    // A null field means the annotation has not been read yet. After the first read, the stored
    // value is returned without touching the file.
    if (result == null) {
      // Read lazily and cache
      annotation = result = StringUtils.nullToEmpty(SnapshotAnnotations.readAnnotation(file));
    }

    return result;
  }


}
