/*
 * Checks UpdateInstaller.runPendingUpdate against a throwaway installation in a JUnit temporary
 * directory. setUp builds an installation whose shell launcher records its own arguments, points
 * the installation-directory property at it, and writes a zip whose single entry sits under one
 * top-level folder. Each test saves an UpdateMarker naming that archive and a checksum, then calls
 * runPendingUpdate. tearDown restores the property, deletes the marker file and clears the static
 * lastError, so no state carries over into the next test.
 */
package com.alvero.ui;

import com.alvero.agent.AgentPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update downloaded earlier is installed when the UI starts (Main1 runs runPendingUpdate
 * first): the archive is checked against its sha256, laid over the installation, and the
 * application is started again.
 */
class UpdateInstallerTest {
  @TempDir
  Path dir;
  private File installation;
  private File archive;
  private String oldInstallationDir;

  @BeforeEach
  void setUp() throws Exception {
    // the installation being updated: its launcher writes down how it was started
    installation = dir.resolve("installation").toFile();
    File launcher = new File(installation, "bin/YouMonitor.sh");
    launcher.getParentFile().mkdirs();
    // The script writes its arguments to installation/restarted, one level above bin. The restart
    // runs as a separate process, so this file is the only way the test can see how it was
    // started.
    Files.writeString(launcher.toPath(), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/../restarted\"\n");
    // Stops the test at once if the file system cannot mark the launcher executable, since the
    // restart could not run it then.
    assertTrue(launcher.setExecutable(true));
    // This file is not in the archive. It must survive the install, which shows that the archive
    // is laid over the installation rather than replacing it.
    Files.writeString(installation.toPath().resolve("lib-old.txt"), "old");
    // setProperty returns the previous value, which tearDown puts back, or clears the property if
    // that value was null.
    oldInstallationDir = System.setProperty(AgentPaths.INSTALLATION_DIR_PROPERTY, installation.getPath());

    archive = dir.resolve("downloads/youmonitor-2021.6.300.zip").toFile();
    archive.getParentFile().mkdirs();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
      // The entry is under youmonitor-2021.6.300/, yet the test expects it at
      // installation/lib/ui.jar, so the top-level folder must be stripped.
      zip.putNextEntry(new ZipEntry("youmonitor-2021.6.300/lib/ui.jar"));
      zip.write("new ui".getBytes());
      zip.closeEntry();
    }
  }

  @AfterEach
  void tearDown() {
    if (oldInstallationDir == null) System.clearProperty(AgentPaths.INSTALLATION_DIR_PROPERTY);
    else System.setProperty(AgentPaths.INSTALLATION_DIR_PROPERTY, oldInstallationDir);
    UpdateMarker.getMarkerFile().delete();
    UpdateInstaller.lastError = null;
  }

  private static String sha256(File file) throws Exception {
    StringBuilder sb = new StringBuilder();
    // Formats each byte with %02x, two lowercase hex digits per byte, so SHA-256 gives a
    // 64-character string.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  @Test
  void pendingUpdateIsInstalledAndTheApplicationRestarted() throws Exception {
    new UpdateMarker(archive.getAbsolutePath(), sha256(archive), false).save();

    assertTrue(UpdateInstaller.runPendingUpdate(), UpdateInstaller.lastError);

    assertEquals("new ui", Files.readString(installation.toPath().resolve("lib/ui.jar")));
    assertEquals("old", Files.readString(installation.toPath().resolve("lib-old.txt")));
    File restarted = new File(installation, "restarted");
    // The restart is asynchronous, so the test polls up to 100 times at 50 ms, about 5 seconds,
    // for the launcher's file.
    for (int i = 0; i < 100 && !restarted.exists(); i++) Thread.sleep(50);
    assertEquals("-restart_for_update", Files.readString(restarted.toPath()).trim());
    // The archive is deleted after a successful install, and the marker is kept with launched set.
    assertFalse(archive.exists());
    assertTrue(UpdateMarker.load().launched);

    // the next start only cleans up
    assertFalse(UpdateInstaller.runPendingUpdate());
    assertFalse(UpdateMarker.getMarkerFile().exists());
  }

  @Test
  void anArchiveWithAnotherChecksumIsNotInstalled() throws Exception {
    String checksum = sha256(archive);
    // Flips only the first hex digit, making a checksum that is sure to differ. For example, "a3…"
    // becomes "03…" and "05…" becomes "15…".
    new UpdateMarker(archive.getAbsolutePath(), (checksum.startsWith("0") ? "1" : "0") + checksum.substring(1), false).save();

    assertFalse(UpdateInstaller.runPendingUpdate());

    assertTrue(UpdateInstaller.lastError.startsWith("invalid checksum"), UpdateInstaller.lastError);
    // A failed check must leave the installation untouched.
    assertFalse(new File(installation, "lib/ui.jar").exists());
  }
}
