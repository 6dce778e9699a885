/*
 * Finds the temp directory and removes leftover temp files from dead processes. The directory is
 * the one named by the yk.tmp.dir setting, which is created and checked for writing, or the
 * platform default when that setting is empty. Cleanup scans that directory for names of the form
 * yjptmp<pid>_… and deletes each file whose pid is not live. Liveness is cached per pid for one
 * scan.
 */
package com.alvero.heap.stats;

import com.alvero.Natives;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.util.FileUtils;
import com.alvero.util.NativeBootstrap;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class TempFiles {
  private final static String SP_TMP_DIR = "yk.tmp.dir";

  @NotNull
  public static String readTempDirSetting() {
    return Settings.getString(SP_TMP_DIR, "");
  }

  @NotNull
  public static File getTempDir() throws IOException {
    final String s = readTempDirSetting();

    // An empty setting means no directory was configured.
    if (s.isEmpty()) {
      return new File(Natives.getPlatformTempDir());
    } else {
      final File dir = new File(s);
      FileUtils.createDirectories(dir);
      // Existence is checked again after createDirectories, so a directory that was not made is
      // reported as an IOException.
      if (!dir.exists()) {
        throw new IOException("Cannot create directory " + dir + " specified with -D" + SP_TMP_DIR + " in " + NativeBootstrap.configLocation);
      }
      if (!FileUtils.isWritable(dir)) {
        throw new IOException("Cannot write to directory " + dir + " specified with -D" + SP_TMP_DIR + " in " + NativeBootstrap.configLocation);
      }
      return new File(s);
    }
  }

  private static final class PidLivenessCache {
    private final IntKeyedMap<Boolean> liveCache = new IntKeyedMap<>();

    /**
     * Several files can share a pid, so each pid is asked of native code at most once per cleanup
     * pass.
     */
    public boolean isLivePid(int pid) {
      final Boolean b = liveCache.get(pid);
      if (b != null) return b;
      else {
        final boolean live = Natives.isLivePid(pid);
        liveCache.put(pid, live);
        return live;
      }
    }
  }

  /**
   * Deletes yjptmp files in the temp directory which do not belong to running processes.
   */
  public static void deleteOrphanedTempFiles() {
    final File tmpDir;
    try {
      tmpDir = getTempDir();
    } catch (Exception e) {
      Log.error(e);
      return;
    }

    final File[] files = tmpDir.listFiles();
    // listFiles returns null when the path is not a readable directory.
    if (files == null || files.length == 0) return;

    final PidLivenessCache cache = new PidLivenessCache();

    for (File f : files) {
      final String name = f.getName();
      if (!name.startsWith("yjptmp")) continue;
      final int firstUs = name.indexOf('_');
      if (firstUs == -1) continue;
      // "yjptmp1234_a" parses to pid 1234, and a non-numeric part such as "yjptmpx_a" yields null
      // and is skipped.
      final Integer pid = StringUtils.parseIntOrNull(name.substring("yjptmp".length(), firstUs));
      if (pid == null) continue;
      if (!cache.isLivePid(pid)) {
        // The delete result is only logged, and a failed delete is not retried.
        Log.info("Deleting orphaned temp file " + f + " -> " + (f.delete() ? "done" : "FAILED"));
      }
    }
  }
}
