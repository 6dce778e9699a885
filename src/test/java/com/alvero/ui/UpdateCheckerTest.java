package com.alvero.ui;

import com.alvero.agent.AgentPaths;
import com.alvero.ak.notice.NotificationModel;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.settings.StringSetting;
import com.alvero.statistics.UsageStatistics;
import com.alvero.util.FileUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Help | Check for Updates against the site stand-in: first no newer build, then one, which is
 * downloaded, checked against its sha256 and scheduled for installation at the next start.
 */
class UpdateCheckerTest {
  @TempDir
  Path dir;

  private static String description(String version, String download) {
    return "<updates><update><app_version_as_3_numbers>" + version + "</app_version_as_3_numbers>" +
           "Faster snapshots</update>" + download + "</updates>";
  }

  @Test
  void noUpdateThenUpdateDownloadedAndScheduled() throws Exception {
    File site = dir.resolve("site").toFile();
    site.mkdirs();
    File descriptionFile = new File(site, "updates_" + UpdateInstaller.instanceId + ".xml");
    Files.writeString(descriptionFile.toPath(), description("2021.6.257", ""));
    String oldInstallation = System.setProperty(AgentPaths.INSTALLATION_DIR_PROPERTY, dir.resolve("installation").toString());
    dir.resolve("installation").toFile().mkdirs();

    try (UpdateSiteProcess ignored = new UpdateSiteProcess(site)) {
      SessionComponent session = SessionComponent.create(StartupMode.UI);
      UsageStatistics.current = session.getUsageStatistics();
      new StringSetting(session.getSettingsRegistry(), "yjp.last.update.check").setValue("");
      UpdateChecker checker = session.getUpdateChecker();

      EventQueue.invokeLater(checker::checkForUpdatesInteractively);
      SwingDriver.click(SwingDriver.dialogShowing("No updates are available at the moment"), "OK");

      // a newer build: its archive with the size and checksum files beside it
      File zip = new File(site, "download/youmonitor-2021.6.300.zip");
      zip.getParentFile().mkdirs();
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
        out.putNextEntry(new ZipEntry("youmonitor-2021.6.300/lib/ui.jar"));
        out.write("new ui".getBytes());
      }
      StringBuilder sha = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip.toPath()))) sha.append(String.format("%02x", b));
      Files.writeString(new File(site, "download/youmonitor-2021.6.300.zip.size").toPath(), Long.toString(zip.length()));
      Files.writeString(new File(site, "download/youmonitor-2021.6.300.zip.sha256").toPath(), sha + "  youmonitor-2021.6.300.zip\n");
      Files.writeString(descriptionFile.toPath(), description("2021.6.300", "<linux url=\"/download/youmonitor-2021.6.300.zip\"/>"));

      EventQueue.invokeLater(checker::checkForUpdatesInteractively);
      SwingDriver.waitFor("update offered", () -> updateButton(session) != null);
      EventQueue.invokeLater(() -> updateButton(session).doClick());
      SwingDriver.waitFor("update downloaded", () -> notification(session, "Update downloaded") != null);

      File downloaded = new File(FileUtils.getDownloadDir(), zip.getName());
      try {
        assertEquals(zip.length(), downloaded.length());
        UpdateMarker marker = UpdateMarker.load();
        assertEquals(downloaded.getAbsolutePath(), marker.file);
        assertEquals(sha.toString(), marker.checksum);
        assertFalse(marker.launched);
      } finally {
        downloaded.delete();
        UpdateMarker.getMarkerFile().delete();
      }
    } finally {
      if (oldInstallation == null) System.clearProperty(AgentPaths.INSTALLATION_DIR_PROPERTY);
      else System.setProperty(AgentPaths.INSTALLATION_DIR_PROPERTY, oldInstallation);
    }
  }

  private static NotificationModel notification(SessionComponent session, String text) {
    for (NotificationModel model : session.getNotificationManager().getNotifications()) {
      if (SwingDriver.texts(model.getComponent()).contains(text)) return model;
    }
    return null;
  }

  private static AbstractButton updateButton(SessionComponent session) {
    for (NotificationModel model : session.getNotificationManager().getNotifications()) {
      AbstractButton button = find(model.getComponent());
      if (button != null) return button;
    }
    return null;
  }

  private static AbstractButton find(Container root) {
    for (Component c : root.getComponents()) {
      if (c instanceof AbstractButton && ((AbstractButton) c).getText() != null && ((AbstractButton) c).getText().startsWith("Update (")) {
        return (AbstractButton) c;
      }
      if (c instanceof Container) {
        AbstractButton b = find((Container) c);
        if (b != null) return b;
      }
    }
    return null;
  }
}
