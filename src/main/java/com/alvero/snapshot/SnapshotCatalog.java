/*
 * Keeps a set of directories and a set of recorded files, and on each scan turns them into a list
 * of SnapshotFile entries whose headers could be read. scanDirectories rebuilds that list from the
 * default snapshot directory, the added directories and the recorded files. getExistingSnapshots
 * filters the list again by file existence, and openSnapshotsOfSession scans and then opens files
 * through the session's SnapshotManager. The methods that change or read the sets and the list are
 * synchronized on the catalog, and each scan replaces the list whole.
 */
package com.alvero.snapshot;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.ReadOptions;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.ui.AppDirs;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The snapshot files found in the snapshot directory and in the other directories snapshots were
 * saved to or opened from.
 */
public final class SnapshotCatalog {
  @NotNull
  private final SessionComponent session;
  /**
   * Absolute files, so a path given in relative and absolute form is stored once; insertion order
   * is scan order.
   */
  @NotNull
  private final LinkedHashSet<File> directories = new LinkedHashSet<>();
  /**
   * Recorded files are scanned as long as they exist, even outside every directory and even when
   * FileUtils.isSnapshot would reject them.
   */
  @NotNull
  private final LinkedHashSet<File> files = new LinkedHashSet<>();
  /**
   * Empty until the first scan.
   */
  @NotNull
  private List<SnapshotFile> snapshots = new ArrayList<>();

  public SnapshotCatalog(@NotNull SessionComponent session) {
    this.session = session;
  }

  public synchronized void addDirectory(@NotNull File directory) {
    directories.add(directory.getAbsoluteFile());
  }

  public void addParentDirectory(@NotNull File file) {
    File parent = file.getAbsoluteFile().getParentFile();
    // A root has no parent, and then nothing is added.
    if (parent != null) addDirectory(parent);
  }

  /**
   * Adds a snapshot that was just saved.
   */
  public synchronized void record(@NotNull File file) {
    files.add(file.getAbsoluteFile());
    addParentDirectory(file);
  }

  public void recordOpened(@NotNull File file) {
    record(file);
  }

  /**
   * Reads the headers of the snapshot files in the directories again.
   */
  public synchronized void scanDirectories() {
    LinkedHashSet<File> candidates = new LinkedHashSet<>();
    ArrayList<File> dirs = new ArrayList<>(directories);
    // The default snapshot directory comes first even if it was never added; when it was also
    // added, it is listed twice, but the candidate set drops the repeated files.
    dirs.add(0, AppDirs.getSnapshotDir());
    for (File dir : dirs) {
      File[] list = dir.listFiles();
      // listFiles returns null for a missing or unreadable directory, which is then skipped.
      if (list == null) continue;
      for (File f : list) {
        if (f.isFile() && FileUtils.isSnapshot(f)) candidates.add(f.getAbsoluteFile());
      }
    }
    for (File f : files) {
      if (f.isFile()) candidates.add(f);
    }
    ArrayList<SnapshotFile> result = new ArrayList<>();
    // The index counts only readable snapshots, in candidate order: with candidates a, b and c
    // where b has no readable header, a gets 0 and c gets 1.
    int index = 0;
    for (File f : candidates) {
      SnapshotHeader header = readHeader(f);
      if (header != null) result.add(new SnapshotFile(f, header, index++));
    }
    snapshots = result;
  }

  public void refresh() {
    scanDirectories();
  }

  @Nullable
  private static SnapshotHeader readHeader(@NotNull File file) {
    try {
      // Only a RuntimeException marks the file as not a snapshot; it is logged and left out.
      return SnapshotHeader.open(file);
    }
    catch (RuntimeException e) {
      Log.info("not a snapshot: " + file + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * The snapshots of the last scan whose files still exist.
   */
  @NotNull
  public synchronized List<SnapshotFile> getExistingSnapshots() {
    ArrayList<SnapshotFile> result = new ArrayList<>();
    for (SnapshotFile snapshot : snapshots) {
      if (snapshot.file.exists()) result.add(snapshot);
    }
    return result;
  }

  /**
   * Opens the snapshots that the profiling session with the id saved.
   */
  public void openSnapshotsOfSession(long sessionId) {
    // Scans first so that files saved since the last scan are included; snapshots that are already
    // open are skipped.
    scanDirectories();
    SnapshotManager manager = session.getSnapshotManager();
    for (SnapshotFile snapshot : getExistingSnapshots()) {
      if (snapshot.source.sessionId == sessionId && !manager.isOpen(snapshot.file)) {
        manager.openSnapshot(snapshot.file, new ReadOptions(manager.getDeobfuscator(snapshot.file)), null);
      }
    }
  }
}
