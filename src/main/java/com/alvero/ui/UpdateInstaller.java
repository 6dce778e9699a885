/*
 * Applies a pending update recorded by an UpdateMarker when the application starts.
 * runPendingUpdate loads the marker, saves it back as launched, verifies the archive checksum and
 * then takes one of three routes. On Windows it runs an executable installer directly, or unpacks
 * a zip and runs the installer inside it. Elsewhere it unpacks with the external unzip tool,
 * copies the single top-level directory over the installation, cleans up and restarts the
 * application. Every failure goes through reportFailure, which logs the message and stores it in
 * lastError, and each phase shows a small progress window that is disposed in a finally block.
 */
package com.alvero.ui;

import com.alvero.AppConfig;
import com.alvero.agent.AgentPaths;
import com.alvero.agent.Version;
import com.alvero.product.ProductInfo;
import com.alvero.ui.laf.icons.IconFactory;
import com.alvero.util.Assertions;
import com.alvero.util.Checksums;
import com.alvero.util.FileUtils;
import com.alvero.util.Holder;
import com.alvero.util.HostProcess;
import com.alvero.util.Holder;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;
import com.alvero.util.http.HttpRequest;
import com.alvero.util.http.HttpStatus;
import com.alvero.util.ServerInfo;
import com.alvero.util.Logger2.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UpdateInstaller {
  /**
   * Product id joined with the major.minor version, with dots turned into underscores; for
   * example, version "3.2" gives the suffix "3_2".
   */
  static final String instanceId = ProductInfo.getProductId() + "_" + Version.CURRENT.getMajorMinor().replace('.', '_');

  /**
   * Message of the most recent failure, set only by reportFailure; it stays null until a failure
   * occurs and is never cleared here.
   */
  @Nullable
  static String lastError;

  /**
   * Replaces an existing target and keeps file attributes; any exception, runtime ones included,
   * is rewrapped as an IOException naming both paths, so copyTree's catch handles it.
   */
  private static void copyFile(@NotNull File fromFile, @NotNull File toFile) throws IOException {
    try {
      Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception e) {
      throw new IOException("Failed to copy " + fromFile + " to " + toFile, e);
    }
  }

  /**
   * A missing file or a failed computation, which is logged, counts as a mismatch; otherwise the
   * result is exact string equality with the Checksums.compute output, so the stored value must
   * use the same format.
   */
  static boolean checksumMatches(@NotNull File file, @NotNull String checkSum) {
    if (!file.exists()) {
      return false;
    }
    try {
      return Checksums.compute(file).equals(checkSum);
    } catch (Exception e) {
      Log.error(e);
      return false;
    }
  }

  /**
   * A non-200 status throws before the body is read; the stream is closed once fn returns, and the
   * request is closed in finally even when execution fails.
   */
  static void streamDownload(@NotNull ServerInfo serverInfo, @NotNull ThrowingConsumer<BufferedInputStream> fn) throws IOException {
    HttpRequest request = new HttpRequest(serverInfo);
    request.open();
    try {
      request.execute(conn -> {
        final int statusCode = request.getStatusCode();
        if (statusCode != HttpStatus.OK.code) {
          throw new IOException("Request failed: type=" + request.getUrl() + "; statusCode=" + statusCode);
        }
        try (BufferedInputStream is = new BufferedInputStream(conn.getInputStream())) {
          fn.accept(is);
        }
      });
    } finally {
      request.close();
    }
  }

  @NotNull
  static byte[] downloadBytes(@NotNull ServerInfo serverInfo) throws IOException {
    // A Holder is used because the lambda cannot assign a local variable; the whole body is read
    // into memory.
    Holder<byte[]> holder = new Holder<>();
    streamDownload(serverInfo, is -> holder.set(FileUtils.readBytes(is)));
    return holder.get();
  }

  /**
   * Always returns false, so callers can write "return reportFailure(...)".
   */
  private static boolean reportFailure(@NotNull String message, @Nullable Throwable ex) {
    Log.error("[update installer]: update failed: " + message, ex);
    lastError = message;
    return false;
  }

  /**
   * @return whether installation was successful
   */
  public static boolean runPendingUpdate() {
    // Returns false both when nothing is scheduled and after cleanup; true only once an installer
    // is started or the files are copied and the restart is issued.
    UpdateMarker updateMarker = UpdateMarker.load();
    if (updateMarker == null) {
      Log.info("no update scheduled - nothing to do");
      return false;
    }

    File file = new File(updateMarker.file);
    File unpackDir = new File(file.getParentFile(), FileUtils.removeExtension(file.getName()));

    // The launched flag was saved by the previous run, so this start comes after the update. On
    // other systems, the archive and unpacked directory are removed by the callback passed to
    // installFromDirectory, so here only the marker is deleted.
    if (updateMarker.launched) {
      Log.info("update has been applied right before starting this instance");

      if (AppConfig.IS_WINDOWS) {
        Log.info("cleanup: deleting " + unpackDir);
        FileUtils.delete(unpackDir);

        Log.info("cleanup: deleting " + file);
        FileUtils.delete(file);
      }

      File markerFile = UpdateMarker.getMarkerFile();
      Log.info("cleanup: deleting " + markerFile);
      FileUtils.delete(markerFile);
      return false;
    }

    Log.info("starting...");

    // mark the update as launched
    new UpdateMarker(updateMarker.file, updateMarker.checksum, true).save();

    // The marker is already saved as launched before verification, so if the checksum fails or the
    // process dies mid-install, the next start takes the cleanup branch instead of retrying.
    if (!checksumMatches(file, updateMarker.checksum)) {
      return reportFailure("invalid checksum of " + updateMarker.file, null);
    }

    if (AppConfig.IS_WINDOWS && FileUtils.hasExtension(file, ".exe")) {
      Log.info("will run " + file);
      return launchInstaller(file);
    }

    // unzip the update archive
    JFrame logoFrame = showProgressFrame("Unpacking update archive...");
    // Throwable is caught so errors are reported too, and the frame is disposed whether unpacking
    // succeeds or fails.
    try {
      Log.info("will unpack " + file + " to " + unpackDir);
      try {
        if (AppConfig.IS_WINDOWS) {
          extractZip(file, unpackDir);
        } else {
          extractWithUnzip(file, unpackDir);
        }
      } catch (Throwable e) {
        return reportFailure("could not unpack archive " + updateMarker.file, e);
      }
    } finally {
      logoFrame.dispose();
    }

    // On Windows, the archive must hold the installer at the top level of the unpacked directory.
    if (AppConfig.IS_WINDOWS) {
      return launchInstaller(new File(unpackDir, "AcmeUpdate.exe"));
    }

    // The callback runs only after the copy succeeds and before the restart; a failed copy leaves
    // the archive and directory in place.
    return installFromDirectory(unpackDir, () -> {
      String unpackDirPath = unpackDir.getAbsolutePath();
      Log.info("cleanup: deleting " + unpackDirPath);
      new HostProcess("rm", "-rf", unpackDirPath).run();
      Log.info("cleanup: deleting " + file);
      FileUtils.delete(file);
    });
  }

  /**
   * Runs the installer through cmd.exe /c with the installer's folder as the working directory,
   * and returns true once the process has been started.
   */
  private static boolean launchInstaller(@NotNull File installer) {
    if (!AppConfig.IS_WINDOWS) {
      Assertions.unexpected();
    }

    JFrame logoFrame = showProgressFrame("Launching update installer...");
    try {
      HostProcess process = new HostProcess("cmd.exe", "/c", installer.getAbsolutePath());
      process.setWorkingDirectory(installer.getParentFile());
      process.start();
    } catch (Exception e) {
      return reportFailure("failed to launch the installer " + installer, e);
    } finally {
      logoFrame.dispose();
    }
    return true;
  }

  /**
   * The unpacked directory must hold exactly one directory, whose contents are copied; for
   * example, a directory holding only "app/" copies the contents of app.
   */
  private static boolean installFromDirectory(@NotNull File unpackDir, @NotNull Runnable afterCopyFn) {
    // find the first directory
    File[] files = unpackDir.listFiles();
    // listFiles returns null when the path is not a directory or an I/O error occurs.
    if (files == null) {
      return reportFailure("cannot list the directory " + unpackDir, null);
    }
    if (files.length != 1) {
      String message = "unexpected content of the directory " + unpackDir + ":\n" + Arrays.asList(files);
      return reportFailure(message, null);
    }

    File firstFile = files[0];
    if (!firstFile.isDirectory()) {
      String message = "invalid update content: not a directory: " + firstFile;
      return reportFailure(message, null);
    }
    File appUpdateContent = firstFile;

    JFrame logoFrame = showProgressFrame("Updating files...");
    try {
      File installCoreDir = AgentPaths.getInstallationDir();

      File appUpdateDestDir;
      // With an installation directory of "/Applications/X.app/Contents/Resources/", stripping the
      // suffix gives "/Applications/X.app", so the archive's top directory is copied over the
      // whole bundle.
      if (AppConfig.IS_MAC) {
        // the installation directory lies inside the application bundle
        String installCorePath = FileUtils.canonicalPath(installCoreDir);

        if (!installCorePath.endsWith(".app/Contents/Resources/")) {
          return reportFailure("not a Mac OS application directory: " + installCorePath, null);
        }

        appUpdateDestDir = new File(StringUtils.removeSuffix(installCorePath, "/Contents/Resources/"));
      } else {
        appUpdateDestDir = installCoreDir;
      }

      // copyTree returns null on success, otherwise the error message.
      String err = copyTree(appUpdateContent, appUpdateDestDir);
      if (err != null) {
        return reportFailure(err, null);
      }
    } finally {
      logoFrame.dispose();
    }

    afterCopyFn.run();

    logoFrame = showProgressFrame("Launching application...");
    // restartApplication fills this before starting the process, so the error message can name the
    // command if starting throws.
    Holder<String> failedCommand = new Holder<>();
    try {
      restartApplication(failedCommand);
    } catch (Throwable e) {
      return reportFailure("failed to launch " + failedCommand.get(), e);
    } finally {
      logoFrame.dispose();
    }
    return true;
  }

  /**
   * Walks the source tree, creating each directory before its contents and overwriting files. It
   * returns null on success or a message; only an IOException is caught.
   */
  @Nullable
  private static String copyTree(@NotNull File from, @NotNull File to) {
    final String fromCanonicalPath = FileUtils.canonicalPath(from);
    final String toCanonicalPath = FileUtils.canonicalPath(to);

    Log.info("will copy from " + from + " to " + to);

    // The result is ignored because mkdirs also returns false for an existing directory.
    makeDirectories(to);

    try {
      FileUtils.visitTree(new File(fromCanonicalPath), new FileUtils.FileVisitor() {
        private File mapToTarget(@NotNull File oldFile) {
          // The walk starts from the canonical path, so each visited path begins with it. For
          // example, from "/u/app", the file "/u/app/lib/a.jar" becomes "/lib/a.jar" under the
          // target.
          String relativeName = StringUtils.removePrefix(oldFile.getAbsolutePath(), fromCanonicalPath);
          return new File(toCanonicalPath, relativeName);
        }

        @Override
        public void visitDirectoryBeforeVisitingContent(@NotNull File directory) {
          makeDirectories(mapToTarget(directory));
        }

        @Override
        public void visitFile(@NotNull File file) throws IOException {
          File targetFile = mapToTarget(file);
          Log.info("cp: " + targetFile);
          copyFile(file, targetFile);
        }
      });
    } catch (IOException e) {
      String errorMessage = "could not copy " + from + " to " + to;
      Log.error("[update installer]: " + errorMessage, e);
      return errorMessage;
    }
    Log.info("copy done");
    return null;
  }

  private static void extractZip(@NotNull File installationArchive, @NotNull File unpackDir) throws IOException {
    makeDirectories(unpackDir);

    String unpackDirCanonicalPath = unpackDir.getCanonicalPath();
    // The separator is added so that a target of "/tmp/upd" does not accept "/tmp/upd2/x".
    String unpackDirPrefix = unpackDirCanonicalPath.endsWith(File.separator)
                             ? unpackDirCanonicalPath
                             : unpackDirCanonicalPath + File.separator;

    try (ZipFile zipFile = new ZipFile(installationArchive)) {
      Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
      while (zipEntries.hasMoreElements()) {
        ZipEntry zipEntry = zipEntries.nextElement();
        String relativePath = zipEntry.getName();
        File newFile = new File(unpackDir, relativePath);
        String newFileCanonicalPath = newFile.getCanonicalPath();
        // An entry whose canonical path lies outside the target aborts the whole extraction.
        if (!newFileCanonicalPath.equals(unpackDirCanonicalPath) && !newFileCanonicalPath.startsWith(unpackDirPrefix)) {
          throw new IOException("Archive entry is outside of the target directory: " + relativePath);
        }
        // Parent directories are not created for file entries, so the archive must list each
        // directory entry before its files.
        if (zipEntry.isDirectory()) {
          makeDirectories(newFile);
        } else {
          try (InputStream zis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
               BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(newFile))) {
            FileUtils.copy(zis, fos);
          }
        }
      }
    }
  }

  private static void extractWithUnzip(@NotNull File zipFile, @NotNull File unpackDir) throws Exception {
    // Any earlier unpacked directory is removed and the removal is checked, so no stale files mix
    // into the new tree.
    new HostProcess("rm", "-rf", unpackDir.getAbsolutePath()).run();

    if (unpackDir.exists()) {
      throw new Exception("Failed to remove existing directory " + unpackDir);
    }

    if (!makeDirectories(unpackDir)) {
      throw new Exception("Failed to create directory " + unpackDir);
    }

    // -o overwrites without prompting; a nonzero exit code throws with the tool's output.
    HostProcess.HostProcessResult result =
        new HostProcess("unzip", "-o", zipFile.getAbsolutePath(), "-d", unpackDir.getAbsolutePath()).run();

    if (result.exitCode != 0) {
      throw new Exception("Unzip failed: " + result.getOutput());
    }
  }

  /**
   * The close button does nothing, the width is at least 380 pixels and the frame is centred on
   * screen; the caller must dispose it.
   */
  private static JFrame showProgressFrame(@NotNull String text) {
    JFrame frame = new JFrame();
    frame.setTitle("Acme YouMonitor Update");
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(text));
    panel.setBorder(new EmptyBorder(20, 50, 20, 50));

    Dimension size = panel.getPreferredSize();
    panel.setPreferredSize(new Dimension(Math.max(size.width, 380), size.height));
    frame.setContentPane(panel);

    frame.setIconImage(IconFactory.load("/icons/app_icon.png").getImage());

    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    return frame;
  }

  public static void restartApplication(@NotNull Holder<String> failedCommand) {
    HostProcess hostProcess;
    String runCommand;
    if (AppConfig.IS_WINDOWS) {
      runCommand = AgentPaths.getInstallationFilePath("bin\\YouMonitor.exe");
      hostProcess = new HostProcess(runCommand);
    } else {
      runCommand = AgentPaths.getInstallationFilePath("bin/YouMonitor.sh");
      // Other systems run the launch script with the restart flag; the home directory is the
      // working directory on every system.
      hostProcess = new HostProcess(runCommand, "-restart_for_update");
    }
    failedCommand.set(runCommand);
    hostProcess.setWorkingDirectory(AppConfig.DEFAULT_HOME_DIR);
    hostProcess.start();

    // Waits 1000 ms on non-Windows systems so the started application has time to come up.
    if (!AppConfig.IS_WINDOWS) {
      // give the started application some time
      MathUtil.sleep(1000L);
    }
  }

  /**
   * mkdirs also returns false when the directory already exists, so on false the path's state is
   * logged for diagnosis.
   */
  private static boolean makeDirectories(@NotNull File dir) {
    boolean result = dir.mkdirs();
    Log.info("mkdir: " + dir + " " + result);
    if (!result) {
      Log.info("  exists(): " + dir.exists());
      Log.info("  isDirectory(): " + dir.isDirectory());
      Log.info("  isFile(): " + dir.isFile());
    }
    return result;
  }

  /**
   * Lets a callback throw IOException, which a standard Consumer cannot.
   */
  public interface ThrowingConsumer<T> {
    void accept(T t) throws IOException;
  }
}
