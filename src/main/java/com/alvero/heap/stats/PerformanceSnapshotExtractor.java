/*
 * Turns a memory snapshot file into a new performance snapshot file and hands that file to a
 * subclass to open. The constructor checks the header with checkExtractable, and if there is a
 * problem it shows the message instead of starting work. Otherwise it creates a ProgressTask that
 * loads the snapshot without its memory part, writes the new file, and then calls openSnapshot on
 * the AWT event thread. The static helpers can also be called on their own.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.ReadOptions;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.ui.FilterManager;
import com.alvero.ui.ProgressTask;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;

import java.awt.EventQueue;
import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PerformanceSnapshotExtractor {
  public PerformanceSnapshotExtractor(
      @NotNull FilterManager filterManager, @NotNull File file, @NotNull SnapshotHeader header, boolean loadFully) {
    if (filterManager == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (file == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (header == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    String failureMessage = checkExtractable(header);
    // A non-null message means extraction cannot proceed, so the user is told and no task is
    // created.
    if (failureMessage != null) {
      MessageDialogs.showInfo(failureMessage);
      return;
    }

    String title = "Extracting Performance Snapshot...";
    new ProgressTask(
        title,
        1,
        pc -> {
          pc.setText("Loading memory snapshot");
          SnapshotDatabase snapshot = loadSnapshot(filterManager, file, loadFully);
          pc.setIndeterminate(true);
          pc.setText("Writing performance snapshot");
          File outputFile = createPerformanceSnapshotFile(snapshot);
          // openSnapshot is queued on the AWT event dispatch thread, so subclasses may work with
          // Swing components there.
          EventQueue.invokeLater(() -> openSnapshot(outputFile));
        });
  }

  protected abstract void openSnapshot(@NotNull File outputFile);

  @Nullable
  public static String checkExtractable(@NotNull SnapshotHeader header) {
    if (header == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (header.format == DumpFormat.HPROF_VANILLA) {
      return "Cannot extract performance snapshot from HPROF file";
    } else if (!header.isMemorySnapshot()) {
      return "It is already a performance snapshot - nothing to do";
    } else {
      return null;
    }
  }

  @NotNull
  public static File createPerformanceSnapshotFile(@NotNull SnapshotDatabase snapshot) {
    if (snapshot == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    SnapshotHeader header = snapshot.getHeader();
    File sourceFile = snapshot.getSnapshotFileOrFail();

    // The output name is the source file name passed through FileUtils.removeExtension, with
    // -performance appended.
    String fileNameNoExt = FileUtils.removeExtension(sourceFile.getName());
    // Header fields are carried over; the flags keep every source bit except bit 0, which is
    // cleared, and gain 0x2000, so flags 0x3 become 0x2002.
    File result = snapshot.createSnapshotFile(
        fileNameNoExt + "-performance",
        header.sessionName,
        header.platform,
        header.agentVersion,
        SnapshotHeader.getCreationTime(sourceFile, header),
        0,
        header.sessionId,
        (header.snapshotFlags & ~1L) | 0x2000L);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public static SnapshotDatabase loadSnapshot(@NotNull FilterManager filterManager, @NotNull File file, boolean loadFully) {
    if (filterManager == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (file == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    return new SnapshotDatabase(
        filterManager,
        file,
        null,
        ReadOptions.defaults().withFlag(ReadOptions.ReadFlag.IGNORE_MEM_PART),
        loadFully);
  }

  public static boolean askOpenSnapshot() {
    // Returns true only when the option at index 0, Open, is picked.
    return MessageDialogs.showOption(
                "Performance snapshot has been created. Do you want to open it?",
                "Sample Profiler 2021.6-b257",
                new String[] {"Open", "Don't Open"},
                0)
        == 0;
  }
}
