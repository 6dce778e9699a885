/*
 * Provides the base panel for toolbar popups, plus static helpers that capture a snapshot through
 * a ProfilerController and bring it to the local machine. captureSnapshot picks a transfer mode:
 * local controllers never transfer, while remote ones ask a dialog. captureAndSave runs
 * captureToFile, which has the agent write the snapshot inside a ProgressTask. When a transfer is
 * requested, captureToFile calls transferSnapshot to stream the file into the local snapshot
 * directory. The resulting path is either opened or, if it stays on a remote host, only reported.
 * The panel itself stacks its children in one column with fixed margins.
 */
package com.alvero.ak.actions2;

import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.AppDirs;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.controller.ProgressCallback;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.util.Assertions;
import com.alvero.util.Counter;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.FileUtils;
import com.alvero.util.Holder;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.SnapshotFiles;

import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import com.alvero.api.ControllerUtil;

public abstract class CapturePanel extends JPanel {
  /**
   * Pixel spacings shared by doLayout and getPreferredSize, so changing one affects both placement
   * and size.
   */
  private static final int TOP_MARGIN = 10;
  private static final int MARGIN_LEFT = 5;
  private static final int MARGIN_RIGHT = 5;
  private static final int GAP = 20;

  @NotNull
  protected final ToolbarPanel context;

  protected CapturePanel(@NotNull final ToolbarPanel context) {
    // A null layout manager is passed because doLayout positions the children itself.
    super(null);
    if (context == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    EventThreadGuard.checkOffEventThread();
    this.context = context;
  }

  protected abstract void refreshContents();

  public static void runWithAgent(@NotNull final Runnable action) {
    if (action == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    // The range is 0..1 and the monitor is set indeterminate, because the action reports no
    // progress of its own.
    new ProgressTask("Communicating with Profiler Agent...", 0, 1, (m) -> {
      m.setIndeterminate(true);
      action.run();
    });
  }

  public static void captureSnapshot(final ProfilerController controller,
                                     final long captureAndSaveFlags,
                                     final String memorySnapshotPrefix,
                                     @NotNull final ObfuscationMapping mapping,
                                     @NotNull final SessionComponent session) {
    if (mapping == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }

    if (session == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }

    boolean ok;
    TransferMode captureSnapshotMode;
    // Local sessions skip the dialog and keep the snapshot where it was written. For remote
    // sessions, a cancelled dialog leaves ok false, so nothing is captured.
    if (ControllerUtil.isLocal(controller)) {
      ok = true;
      captureSnapshotMode = TransferMode.NO_TRANSFER;
    }
    else {
      final CaptureSnapshotDialog dialog = new CaptureSnapshotDialog(controller);
      ok = dialog.showDialog("Capture Snapshot").isConfirmed();
      captureSnapshotMode = dialog.saveMode;
    }

    if (ok) {
      captureAndSave(controller, captureAndSaveFlags, memorySnapshotPrefix, captureSnapshotMode, mapping, session);
    }
  }

  private static void captureAndSave(final ProfilerController controller,
                                     final long captureAndSaveFlags,
                                     final String memorySnapshotPrefix,
                                     final TransferMode mode,
                                     @NotNull final ObfuscationMapping mapping,
                                     @NotNull final SessionComponent session) {
    if (mapping == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }

    if (session == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    }

    final String savedAt = captureToFile(controller, captureAndSaveFlags, memorySnapshotPrefix, mode);


    // A snapshot left on a remote host cannot be opened locally, so only its remote path is shown.
    // Local snapshots and transferred copies are opened.
    if (mode == TransferMode.NO_TRANSFER && !ControllerUtil.isLocal(controller)) {
      MessageDialogs.showInfo("Snapshot was saved to the file " + savedAt + "\non the remote host " + controller.getDisplayNameShort());
    }
    else {
      SnapshotOpener.saveAndOpen(session, new File(savedAt), mapping);
    }
  }

  @NotNull
  public static File transferSnapshot(@NotNull final ProfilerController controller, @NotNull final String snapshotLocation, final boolean compressed) {
    if (controller == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    if (snapshotLocation == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }


    // Backslashes are normalized so Windows-style remote paths split on '/' too. For example,
    // "C:\snaps\app-1.snapshot" gives fileName "app-1.snapshot", name "app-1" and ext ".snapshot".
    // A name without a dot gets ".snapshot" as its extension.
    final String pureLocation = snapshotLocation.replace('\\', '/');
    final String fileName = pureLocation.substring(pureLocation.lastIndexOf('/') + 1);
    final String name;
    final String ext;

    final int i = fileName.lastIndexOf('.');
    if (i != -1) {
      name = fileName.substring(0, i);
      ext = fileName.substring(i);
    }
    else {
      name = fileName;
      ext = ".snapshot";
    }

    // The local file name is built from the remote base name, the session name, the pid and the
    // extension, inside the local snapshot directory.
    final File localSnapshotFile = SnapshotFiles.createSnapshotFile(name, AppDirs.getSnapshotDir(), controller.getSessionName(), controller.getPid(), ext);


    // finished becomes true only after fetchFile returns. Any exception before that makes the
    // finally block delete the partly written local file.
    boolean finished = false;
    try {
      try (final BufferedOutputStream localFileOutputStream = new BufferedOutputStream(new FileOutputStream(localSnapshotFile))) {
        final Counter downloadedCounter = new Counter();


        final ProgressMonitor pm = ProgressMonitor.getInstance();

        controller.fetchFile(snapshotLocation, new ProfilerController.DataSink() {
          @Override
          public void write(final long expectedTotal, final byte[] buffer, final int nominalSize) throws IOException {
            if (expectedTotal <= 0) {
              Assertions.fail();
            }

            if (nominalSize <= 0) {
              Assertions.fail();
            }

            if (nominalSize > buffer.length) {
              Assertions.fail();
            }

            localFileOutputStream.write(buffer, 0, nominalSize);

            downloadedCounter.add(nominalSize);
            final long downloaded = downloadedCounter.get();

            pm.setText(localSnapshotFile.getName() + ": transferred " + ValueFormatter.format(downloaded) + " of " + ValueFormatter.format(expectedTotal) + " bytes");
            pm.setProgress(downloaded, expectedTotal);
          }

          @Override
          public File getFile() {
            return localSnapshotFile;
          }
        }, compressed);

        finished = true;
      }
      finally {
        // remove the partially written file
        if (!finished) {
          FileUtils.delete(localSnapshotFile);
        }
      }
    }
    catch (IOException e) {
      // I/O failures are rethrown as ProfilerException with the local file path.
      throw new ProfilerException("Error writing to file " + FileUtils.getPath(localSnapshotFile), e);
    }

    if (localSnapshotFile == null) {
      throw new IllegalStateException("Method must not return null");
    }

    return localSnapshotFile;
  }

  @NotNull
  private static String captureToFile(@NotNull final ProfilerController controller,
                                      final long captureAndSaveFlags,
                                      final String memorySnapshotPrefix,
                                      final TransferMode transferMode) {
    if (controller == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }


    final Holder<String> result = new Holder<>();

    // Any mode other than NO_TRANSFER means the snapshot has to be downloaded after capture.
    final boolean remote = transferMode != TransferMode.NO_TRANSFER;

    new ProgressTask(remote ? "Capturing and Transferring Snapshot..." : "Capturing Snapshot...", 0, (m) -> {
      m.setText("Capturing Snapshot...");

      // when the snapshot is transferred afterwards, capturing takes the first half of the progress
      final ProgressCallback cb = new ProgressCallback() {
        @Override
        public void setProgress(final int w) {
          // While a transfer is still pending, capture progress is halved. For example, w=80
          // becomes step 40, which leaves the upper part of the scale for the download.
          m.setStep(remote ? w / 2 : w);
        }
      };
      // A target directory, the local snapshot directory, is passed only when there is no
      // transfer; otherwise null is passed. The returned path is on the agent's side.
      final String pathOnYourajent = controller.performLongOperation(captureAndSaveFlags, !remote ? AppDirs.getSnapshotDir().getAbsolutePath() : null, memorySnapshotPrefix, cb);

      if (remote) {
        m.setText("Transferring Snapshot...");
        // The download phase reports within 50..99, continuing from where the halved capture
        // progress stopped.
        m.setRange(50, 99);

        File localSnapshotFile;
        try {
          localSnapshotFile = transferSnapshot(controller, pathOnYourajent, transferMode == TransferMode.TRANSFER_COMPRESSED);
        }
        finally {
          // The monitor is finished even when the transfer throws.
          m.finish();
        }

        result.set(FileUtils.getPath(localSnapshotFile));
      }
      else {
        result.set(pathOnYourajent);
      }
    });

    // Holds the path stored by the task body. If it was never set, IllegalStateException is thrown
    // instead of returning null.
    final String snapshotPath = result.get();
    if (snapshotPath == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return snapshotPath;
  }

  @Override
  public final boolean isValidateRoot() {
    return true;
  }

  @Override
  public final void doLayout() {
    int y = TOP_MARGIN;
    final int c = getComponentCount();
    for (int i = 0; i < c; i++) {
      final Component child = getComponent(i);
      if (!child.isVisible()) {
        child.setBounds(0, 0, 0, 0);
        continue;
      }

      final Dimension dim = child.getPreferredSize();
      child.setBounds(MARGIN_LEFT, y, getWidth() - MARGIN_LEFT - MARGIN_RIGHT, dim.height);
      y += dim.height + GAP;
    }
  }

  @Override
  public final Dimension getMinimumSize() {
    // The minimum equals the preferred size, so the panel never shrinks below its content.
    return getPreferredSize();
  }

  @Override
  public final Dimension getPreferredSize() {
    int w = 0;
    int h = 0;
    int i = getComponentCount() - 1;
    while (i >= 0) {
      final Dimension dim = getComponent(i).getPreferredSize();
      w = Math.max(w, dim.width);
      h += dim.height;
      h += GAP;
      i--;
    }
    w += MARGIN_LEFT;
    w += MARGIN_RIGHT;
    h += TOP_MARGIN;
    return new Dimension(w, h);
  }
}
