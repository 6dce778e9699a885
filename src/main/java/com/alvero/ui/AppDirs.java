package com.alvero.ui;

import com.alvero.AppConfig;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Folders of the application's own files.
 */
public final class AppDirs {
  private AppDirs() {
  }

  /**
   * Where snapshots captured or unpacked here are written; created on first use.
   */
  public static @NotNull File getSnapshotDir() {
    File dir = AppConfig.SNAPSHOT_DIR;
    if (!dir.isDirectory()) dir.mkdirs();
    return dir;
  }
}
