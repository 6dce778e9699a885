/*
 * Drives Open in IDE end to end against a plugin process started from stubs/ide. The plugin prints
 * a listening line once it is ready, the UI session finds it, and the result of each request is
 * checked twice: in the notification that appears and in the plugin's log line. A stale marker
 * file in the user home checks that markers with no live plugin behind them are removed. The IDE
 * profile configuration is written only if it is absent, and in that case it is deleted again in
 * the finally block along with the marker and the plugin process.
 */
package com.alvero.ide;

import com.alvero.ak.notice.NotificationModel;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.SwingDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Open in IDE: the UI finds the running IDE plugin by its marker file and asks it to open a class
 * and a field; the plugin stand-in (stubs/ide) answers as an IDE holding the given sources.
 */
class IdeIntegrationTest {
  @TempDir
  Path dir;

  @Test
  void openClassAndFieldInTheRunningIde() throws Exception {
    File sources = dir.resolve("src").toFile();
    new File(sources, "com/acme").mkdirs();
    Files.writeString(dir.resolve("src/com/acme/Shop.java"), "package com.acme; class Shop {}");
    File log = dir.resolve("ide.log").toFile();
    // This is the test JVM's own user home, and the plugin is launched with the same value, so
    // both sides look for marker files in one place.
    File home = new File(System.getProperty("user.home"));
    // a marker left by an IDE that has gone; nothing answers on port 1
    File stale = new File(home, ".ym_ide1");
    stale.createNewFile();
    stale.setLastModified(0);

    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // The java launcher runs the plugin source file directly from the working directory's
    // stubs/ide folder. It receives the sources root to answer from and the log file to write
    // requests to, and its stderr goes to the test's stderr.
    Process plugin = new ProcessBuilder(java, "-Duser.home=" + home, new File(System.getProperty("user.dir"), "stubs/ide/IdePlugin.java").getPath(), sources.getPath(), log.getPath())
      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // This is recorded before anything is saved, so the finally block deletes only a configuration
    // that this test created.
    boolean configured = IdeProfileConfig.CONFIG_FILE.exists();
    try {
      // Reading the first line blocks until the plugin is listening, so the requests below cannot
      // race its start-up.
      String line = new BufferedReader(new InputStreamReader(plugin.getInputStream(), StandardCharsets.UTF_8)).readLine();
      assertTrue(line != null && line.startsWith("listening on "), line);
      if (!configured) {
        new IdeProfileConfig("", "agent64", IdeType.IDEA.myName, IdeType.IDEA.buildId, dir.toString(), null, false).save();
      }

      SessionComponent session = SessionComponent.create(StartupMode.UI);
      IdeIntegration ide = session.getIdeIntegration();
      SnapshotDatabase snapshot = new SnapshotDatabase(session.getFilterManager());

      // Requests are made on the event dispatch thread, and their outcome arrives later as a
      // notification, which is why each one is followed by a wait.
      SwingDriver.onEdt(() -> ide.openClassAtLine(snapshot, "com.acme.Shop$Cart", 42));
      SwingDriver.waitFor("the class opened", () -> shown(session, "The declaration has been opened"));
      assertTrue(Files.readString(log.toPath()).contains("open-class com.acme.Shop$Cart 42 -> 1"));
      assertFalse(stale.exists(), "a marker without a live plugin is deleted");

      SwingDriver.onEdt(() -> ide.openField(snapshot, "com.acme.Gone", "total"));
      SwingDriver.waitFor("the error", () -> shown(session, "IDE cannot open field total of class com.acme.Gone"));
      assertTrue(Files.readString(log.toPath()).contains("open com.acme.Gone field=total method=null extra=null line=0 -> 0"));
    } finally {
      plugin.destroy();
      plugin.waitFor();
      stale.delete();
      if (!configured) IdeProfileConfig.CONFIG_FILE.delete();
    }
  }

  /**
   * Checks the component texts of every current notification for the given text. It returns false
   * when none match, so waitFor keeps polling.
   */
  private static boolean shown(SessionComponent session, String text) {
    for (NotificationModel model : session.getNotificationManager().getNotifications()) {
      if (SwingDriver.texts(model.getComponent()).contains(text)) return true;
    }
    return false;
  }
}
