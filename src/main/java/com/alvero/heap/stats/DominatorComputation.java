/*
 * Drives the native dominator computer over an input file and decides where its output and input
 * live. The constructor fixes three paths from a snapshot path and two settings. run() writes the
 * dominator file through Natives.dc, and cleanup() removes whatever the settings mark as
 * temporary. Callers must read dominatorPath between run() and cleanup(), because cleanup may
 * delete it.
 */
package com.alvero.heap.stats;

import com.alvero.util.FileUtils;
import com.alvero.util.Logger2;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.WrappedException;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Runs the native dominator computer on an input file and writes the immediate dominators file. */
public class DominatorComputation {
  /**
   * When this is true, the input file sits next to the snapshot and survives cleanup; otherwise it
   * is a temporary file.
   */
  public static final boolean KEEP_INPUT = Settings.getBoolean("yk.dom.keep_input", false);
  /**
   * Enables the self-check in run(), which runs two algorithms and fails if their outputs differ.
   */
  private static final boolean COMPARE = Settings.getBoolean("yk.dom.compare", false);
  /**
   * The algorithm name used when COMPARE is off; by default it is "snca".
   */
  @NotNull
  private static final String ALGORITHM = Settings.getString("yk.dom", "snca");
  private static final String INPUT_SUFFIX = ".dc_input";
  private static final String IDOM_SUFFIX = ".idom";

  public final String inputPath;
  public final String dominatorPath;
  public final String idomPath;

  /**
   * For snapshot "/d/a.hprof", idomPath is "/d/a.hprof.idom". If "/d" is writable, the computer
   * writes straight to that path; otherwise it writes to a temporary ".idom" file.
   */
  public DominatorComputation(@NotNull String snapshotSnapshot) {
    inputPath = KEEP_INPUT ? snapshotSnapshot + INPUT_SUFFIX : createTempFile(INPUT_SUFFIX);
    idomPath = snapshotSnapshot + IDOM_SUFFIX;
    if (FileUtils.isWritable(new File(idomPath).getAbsoluteFile().getParentFile())) {
      dominatorPath = idomPath;
    } else {
      dominatorPath = createTempFile(IDOM_SUFFIX);
    }
  }

  /**
   * This builds the same path the constructor gives idomPath, but from the file's absolute path.
   */
  @NotNull
  public static File idomFileFor(@NotNull File snapshotSnapshot) {
    return new File(snapshotSnapshot.getAbsolutePath() + IDOM_SUFFIX);
  }

  /**
   * In compare mode the ALGORITHM setting is ignored. The "snca" result goes to dominatorPath, and
   * the "low_mem" result goes beside it with the suffix "_low_mem". If the two differ, a
   * RuntimeException names all three files and the extra file stays on disk. It is deleted only
   * when they match.
   */
  public void run() {
    if (COMPARE) {
      Logger2.Log.info("running different dominator algorithms...");
      runComputer(inputPath, dominatorPath, "snca");
      final String lowMemPath = dominatorPath + "_low_mem";
      runComputer(inputPath, lowMemPath, "low_mem");
      Logger2.Log.info("comparing dominator algorithm results...");
      try {
        if (!FileUtils.contentEquals(dominatorPath, lowMemPath)) {
          throw new RuntimeException("dominator trees differ:\n" + inputPath + '\n' + dominatorPath + '\n' +
              lowMemPath);
        }
      } catch (IOException e) {
        throw new WrappedException(e);
      }
      Logger2.Log.info("comparing dominator algorithm results: done");
      FileUtils.delete(new File(lowMemPath));
    } else {
      runComputer(inputPath, dominatorPath, ALGORITHM);
    }
  }

  /**
   * A non-empty alternate temp dir is checked through TempFiles.getTempDir() before the native
   * call, so a bad setting fails here as a ProfilerException. The native code then gets the same
   * string. Any non-zero return code becomes a RuntimeException.
   */
  private static void runComputer(@NotNull String inputPath, @NotNull String dominatorPath,
      @NotNull String algorithm) {
    String alternateTempDir = TempFiles.readTempDirSetting();
    if (!alternateTempDir.isEmpty()) {
      //Make sure path is valid
      Logger2.Log.info("DC_run: alternateTempDir=" + alternateTempDir);
      try {
        TempFiles.getTempDir();
      } catch (IOException e) {
        throw ProfilerException.wrap(e);
      }
    }
    Logger2.Log.info("DC_run: running in-process:\n" +
        "  " + inputPath + '\n' +
        "  " + dominatorPath + '\n' +
        "  " + algorithm + '\n' +
        "  " + alternateTempDir);
    int result = com.alvero.Natives.dc(inputPath, dominatorPath, algorithm, alternateTempDir);
    Logger2.Log.info("DC_run: in-process result: " + result);
    if (result != 0) {
      throw new RuntimeException("Dominator computer exited with error code " + result +
          "; see the log for detail");
    }
  }

  /**
   * The output is deleted only when it went to a temporary file. When dominatorPath equals
   * idomPath, the file next to the snapshot is kept.
   */
  public void cleanup() {
    if (!KEEP_INPUT) {
      FileUtils.delete(new File(inputPath));
    }
    if (!dominatorPath.equals(idomPath)) {
      FileUtils.delete(new File(dominatorPath));
    }
  }

  /**
   * The file is created in TempFiles.getTempDir() with the prefix "ydomc_". An IOException from
   * either step is rethrown as a ProfilerException.
   */
  public static String createTempFile(@NotNull String suffix) {
    try {
      return java.io.File.createTempFile("ydomc_", suffix, TempFiles.getTempDir()).getAbsolutePath();
    } catch (IOException e) {
      throw new ProfilerException("Cannot create temporary file", e);
    }
  }
}
