/*
 * Creates uniquely named snapshot files, and removes snapshots from the recent list and optionally
 * from disk. A base name comes from a pattern with session, date, datetime and pid placeholders.
 * tryCreateFile scans the directory for names built from that base, counting each name with or
 * without the .mirror.hprof suffix, and creates the next free index: in parentheses on Windows,
 * after a dash elsewhere. createSnapshotFile repeats the attempt until a file is actually created.
 */
package com.alvero.util;

import com.alvero.AppConfig;
import com.alvero.snapshot2.SnapshotManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SnapshotFiles {
  public static final String HPROF_SUFFIX = ".mirror.hprof";
  public static final String SESSION_PLACEHOLDER = "{sessionname}";
  public static final String DATE_PLACEHOLDER = "{date}";
  public static final String DATETIME_PLACEHOLDER = "{datetime}";
  public static final String PID_PLACEHOLDER = "{pid}";

  /**
   * Selects the "(2)" index form when AppConfig.IS_WINDOWS is set, and "-2" otherwise.
   */
  private static final boolean USE_PARENTHESES = AppConfig.IS_WINDOWS;

  /** Always returns a file that did not exist before */
  @NotNull
  public static File createSnapshotFile(@NotNull final String formatPattern, @NotNull final File dir, @NotNull final String sessionName, final int pid, @NotNull final String suffix) {
    // Each round rescans the directory, so a name taken by someone else meanwhile pushes the index
    // up; a bad directory or an IOException ends the loop with an exception.
    while (true) {
      // file may be not created, but the numbers should be incremented
      final File result = tryCreateFile(formatPattern, dir, sessionName, pid, suffix);
      if (result != null) return result;
    }
  }

  private static String todayDate() {
    // A fresh formatter per call means no SimpleDateFormat instance is shared between threads;
    // Locale.US fixes the formatting rules.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  private static String nowDateTime() {
    return new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.US).format(new Date());
  }
  private static String buildBaseName(@NotNull String formatPattern, @NotNull String sessionName, int pid) {
    // The fallback pattern names files by session and day.
    formatPattern = StringUtils.orDefault(formatPattern, "{sessionname}-{date}");
    // The session name is converted by FileUtils.toFileName before substitution, and the whole
    // result again afterwards, so text from the pattern and dates goes through the same
    // conversion.
    String baseName = StringUtils.replace(formatPattern, SESSION_PLACEHOLDER, FileUtils.toFileName(sessionName), DATE_PLACEHOLDER, todayDate(), DATETIME_PLACEHOLDER, nowDateTime(), PID_PLACEHOLDER, Integer.toString(pid));
    return FileUtils.toFileName(baseName);
  }

  /** index == 0 means ignore index */
  @NotNull
  private static String indexedName(String baseName, int index, final String suffix) {
    // With base "app-x" and suffix ".snap", index 0 gives "app-x.snap", and index 2 gives
    // "app-x(2).snap" on Windows and "app-x-2.snap" elsewhere.
    if (index == 0) {
      final String result = baseName + suffix;
      if (result != null) return result;
    } else {
      if (USE_PARENTHESES) {
        final String result = baseName + "(" + index + ")" + suffix;
        if (result != null) return result;
      } else {
        final String result = baseName + "-" + index + suffix;
        if (result != null) return result;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  @Nullable
  private static File tryCreateFile(@NotNull final String formatPattern, @NotNull final File dir, @NotNull final String sessionName, final int pid, @NotNull final String suffix) {
    if (!dir.isDirectory()) throw new ProfilerException("Bad directory: " + FileUtils.getPath(dir) + "\n\nPlease check 'Settings | Snapshot Directory...'");
    if (!dir.canWrite()) throw new ProfilerException("No write access to the directory: " + FileUtils.getPath(dir) + "\n\nPlease check 'Settings | Snapshot Directory...'");

    final String baseName = buildBaseName(formatPattern, sessionName, pid);

    final File[] files = dir.listFiles();
    // listFiles gives null when the directory cannot be read; this path probes indices 0, 1, 2 and
    // so on, creating the first name where neither the file nor its .mirror.hprof companion
    // exists.
    if (files == null) {
      // insane things happening for paranoia case
      int index = 0;
      while (true) {
        final File result = new File(dir, indexedName(baseName, index, suffix));
        try {
          if (!new File(result.getPath() + HPROF_SUFFIX).exists() && result.createNewFile())
            return result;
        } catch (IOException e) {
          throw new ProfilerException("Snapshot file could not be created: " + result, e); // do not retry further
        }
        index++;
      }
    }

    int max = -1;
    // Prefix and extSuffix enclose the index text; in the parenthesized form the closing ")"
    // counts as part of the suffix.
    final String prefix = USE_PARENTHESES ? baseName + "(" : baseName + "-";
    final String extSuffix = USE_PARENTHESES ? ")" + suffix : suffix;
    final String indexedName0 = indexedName(baseName, 0, suffix);

    for (File file : files) {
      // Removing HPROF_SUFFIX makes "app-x-3.snap.mirror.hprof" occupy index 3 just like
      // "app-x-3.snap".
      final String fileName = StringUtils.removeSuffix(file.getName(), HPROF_SUFFIX);
      if (fileName.equals(indexedName0)) {
        // The unindexed name occupies index 0.
        max = Math.max(max, 0);
        continue;
      }
      if (!(fileName.startsWith(prefix) && fileName.endsWith(extSuffix))) continue;
      // A non-numeric middle parses to -1 and leaves max alone; existing "app-x.snap" and
      // "app-x-3.snap" give max 3, so the next name is "app-x-4.snap", with gaps below never
      // reused.
      final int current = StringUtils.parseIntOrDefault(fileName.substring(prefix.length(), fileName.length() - extSuffix.length()), -1);
      max = Math.max(current, max);
    }
    // With no matching files max stays -1, so index 0 picks the unindexed name.
    final File result = new File(dir, indexedName(baseName, max + 1, suffix));
    try {
      // Returns null instead of throwing when the name was taken after the scan, so
      // createSnapshotFile rescans and tries the next index.
      if (new File(result.getPath() + HPROF_SUFFIX).exists()) return null;
      return result.createNewFile() ? result : null;
    } catch (IOException e) {
      throw new ProfilerException("Snapshot file could not be created: " + result, e); // do not retry further
    }
  }

  /**
   * Takes the files off the recent snapshots and, unless the user chooses to keep them when asked,
   * deletes them from disk.
   */
  public static void remove(@NotNull SnapshotManager manager, boolean ask, @NotNull List<File> files) {
    boolean delete = true;
    if (ask) {
      // The prompt names the single file, or gives a count such as "3 snapshots".
      String what = files.size() == 1 ? files.get(0).getName() : files.size() + " snapshots";
      int choice = MessageDialogs.showOption("Delete " + what + " from disk, or only remove from the recent snapshots?",
        "Delete Snapshot", new String[]{"Delete from Disk{D}", "Remove from Recents Only{R}", "Cancel{C}"}, 0);
      // Choices 0 and 1 match the first two options; any other result, such as Cancel, returns
      // with the recents and the files untouched.
      if (choice != 0 && choice != 1) return;
      delete = choice == 0;
    }
    // Recents are updated in both cases, and before any file is deleted.
    manager.removeRecent(files);
    if (delete) {
      for (File file : files) FileUtils.delete(file);
    }
  }
}
