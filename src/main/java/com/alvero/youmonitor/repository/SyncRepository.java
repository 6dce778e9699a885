/*
 * Mirrors a server-backed repository into a local directory. sync holds the write lock while it
 * fetches metadata, computes a SyncPlan and streams each planned file into a temporary file that
 * is then moved into place. After the downloads it deletes the planned orphan files and then calls
 * finishSync. getLogs takes the read lock, so readers wait while a sync is running.
 */
package com.alvero.youmonitor.repository;

import com.alvero.AppConfig;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.Logger2;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.Counter;
import com.alvero.util.UnexpectedStateException;
import com.alvero.youmonitor.repository.source.PathSource;
import com.alvero.youmonitor.repository.source.ServerConfigSource;
import com.alvero.youmonitor.repository.source.UrlSource;
import com.alvero.youmonitor.server.RepositoryClient;
import com.alvero.youmonitor.server.ServiceException;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;
import com.alvero.youmonitor.server.protocol.SyncWindowResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This repository is a local mirror of some remote repository
 */
public final class SyncRepository extends Repository2 {
  public SyncRepository(@NotNull final ServerConfigSource source) {
    super(source);
  }

  @Override
  public @NotNull List<LogFile> getLogs() {
    rwLock.readLock().lock();
    try {
      return super.getLogs();
    } finally {
      rwLock.readLock().unlock();
    }
  }

  /**
   * Tries the hash-based name with suffix -0, -1 and so on; if "-0" and "-1" exist, the "-2" file
   * is returned.
   */
  public static @NotNull File findFreeFile(@NotNull final String name) {
    int idx = 0;
    for (;;) {
      final File candidate = new File(AppConfig.REPOSITORIES_DIR, StringUtils.toFileName(name.hashCode()) + "-" + idx);
      if (!candidate.exists()) return candidate;
      idx++;
    }
  }

  @NotNull
  private RepositoryClient createController() {
    return new RepositoryClient(getMaster(), getSource().getGuid());
  }

  /**
   * Fails unless the source is a ServerConfigSource, which is the type the constructor takes.
   */
  public @NotNull UrlSource getMaster() {
    final PathSource source = getSource();
    if (!(source instanceof ServerConfigSource)) Assertions.fail();
    return ((ServerConfigSource)source).getServerConfig();
  }

  private void logSync(@NotNull final String message) {
    Logger2.Log.info("syncWithMaster: " + getMaster().toString() + "; " + message);
  }

  public final void sync() {
    FileUtils.createDirectories(getRepositoryDir());
    rwLock.writeLock().lock();
    try {
      doSync();
      // Runs only if doSync returns normally. That includes a user interruption, which doSync
      // catches without rethrowing.
      super.finishSync();
    } finally {
      rwLock.writeLock().unlock();
    }
  }

  private void doSync() {
    logSync("Start synchronization");
    final ProgressMonitor monitor = ProgressMonitor.getInstance();
    monitor.setIndeterminate(true);
    RepositoryClient controller = createController();
    monitor.setIndeterminate(false);
    monitor.setStep(1);
    logSync("controller was created");
    saveMetadata(controller);
    monitor.setStep(2);
    File dir = getRepositoryDir();

    SyncPlan plan = new SyncPlan(controller, dir);
    monitor.setStep(5);

    plan.compute();
    logSync(plan.toString());

    // download missing files
    monitor.setRange(8, 99);
    final Counter counter = new Counter();
    // Kept at least 1, so an empty plan never reports progress against a total of zero.
    long total = Math.max(plan.totalBytes, 1);
    // One 64 KiB buffer is reused for all downloads.
    final byte[] bytes = new byte[64 * 1024];
    File tmp = null;
    try {
      for (SyncWindowResponse.FileEntry file : plan.files) {
        String path = file.name;
        if (path == null) Assertions.fail();
        monitor.setText("Transferring " + path + "...");

        logSync("getting " + path);
        final File destination = new File(dir, path);
        // Both paths are made canonical first, so a name such as "../x" that would resolve outside
        // the directory is rejected.
        if (!isInsideDir(dir, destination)) {
          throw new IOException("File is outside of the repository directory: " + path);
        }
        // The partial download goes to a temporary file in the same directory, so an existing
        // complete file is replaced only after its download has finished.
        tmp = File.createTempFile(FileUtils.toFileName(path), ".part", dir);
        try (final OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp))) {
          controller.download(path, inputStream -> {
            for (;;) {
              final int read = inputStream.read(bytes);
              if (read == -1) break;
              os.write(bytes, 0, read);
              counter.add(read);
              monitor.setProgress(counter.get(), total);
            }
          });
        }
        Files.move(tmp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Cleared after the move so that the error handler does not delete a file that is already
        // in place.
        tmp = null;
        destination.setLastModified(file.getLastModified());
      }

      // delete orphan files
      monitor.setText("Synchronizing files...");

      for (DeleteEntry entry : plan.deletes) {
        File file = entry.file;
        logSync("deleting " + file.getName());
        FileUtils.delete(file);
      }
    } catch (Exception e) {
      if (tmp != null) FileUtils.delete(tmp);
      if (e instanceof UnexpectedStateException) {
        // we are here when user interrupts
        logSync("interrupted by user");
      } else {
        logSync(Logger2.Diagnostics.describe(e));
        throw new ProfilerException("Repository synchronization failed", e);
      }
    } finally {
      monitor.finish();
    }

    logSync("Synchronization has been finished");
  }

  private static boolean isInsideDir(@NotNull final File dir, @NotNull final File file) throws IOException {
    final java.nio.file.Path base = dir.getCanonicalFile().toPath();
    final java.nio.file.Path target = file.getCanonicalFile().toPath();
    // Accepts only paths strictly below the directory. For dir /r, /r/a/b passes, while /r itself
    // and /r/../x fail.
    return target.startsWith(base) && !target.equals(base);
  }

  /**
   * A ServiceException keeps the previous server info; any other exception propagates.
   */
  private void saveMetadata(@NotNull final RepositoryClient controller) {
    try {
      RepositoryInfo info = controller.fetchRepository();
      getSource().setServerInfo(info);
    } catch (ServiceException ignore) {
      // ignore, don't update metadata info
    }
  }
}
