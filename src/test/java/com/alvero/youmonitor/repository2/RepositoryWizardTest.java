package com.alvero.youmonitor.repository2;

import com.google.gson.Gson;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.MouseAdapterBase;
import com.alvero.ui.SwingDriver;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.ui.FileOpener;
import com.alvero.youmonitor.di.MonitorComponent;
import com.alvero.youmonitor.instructions.NewRepositoryWizard;
import com.alvero.youmonitor.repository.source.PathSource;
import com.alvero.youmonitor.repository.source.ServerConfigSource;
import com.alvero.youmonitor.server.RepositoryMetaStore;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The wizards of the repositories area. File > Open: the repository type, the TeamCity settings (a
 * guest the server refuses, then a user) and the server's repository list, against the sharing
 * service stand-in of stubs/. File > New: the way builds are run, the repository, its instructions.
 */
class RepositoryWizardTest {
  @TempDir
  File tmp;

  @Test
  void teamCityRepositoryIsAddedAndMirrored() throws Exception {
    File shared = new File(tmp, "shared/r1");
    RepositoryMetaStore.writeRepositoryInfo(shared, new RepositoryInfo("g1", "Builds"));
    Files.writeString(new File(shared, "b1-1.log").toPath(), "a build");
    String gson = new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    Process service = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", gson,
      "stubs/repository-service/RepositoryService.java", shared.getParent(), "--user", "ci:pass").redirectError(ProcessBuilder.Redirect.INHERIT).start();
    List<Throwable> uncaught = new ArrayList<>();
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    try {
      String port = new BufferedReader(new InputStreamReader(service.getInputStream(), StandardCharsets.UTF_8)).readLine().substring("listening on ".length());
      MonitorComponent monitor = startArea();
      EventQueue.invokeLater(() -> RepositoryWizard.show(monitor));
      JDialog wizard = SwingDriver.dialog("Open Repository");

      clickTile(wizard, "TeamCity");
      SwingDriver.click(wizard, "Next >");
      SwingDriver.waitFor("TeamCity settings", () -> SwingDriver.texts(wizard).contains("TeamCity address:") && fields(wizard).size() == 3);
      SwingDriver.onEdt(() -> fields(wizard).get(0).setText("127.0.0.1:" + port));
      SwingDriver.click(wizard, "Next >");
      JDialog refused = SwingDriver.dialogShowing("Error code 401: unauthorized");
      SwingDriver.click(refused, "OK");
      SwingDriver.waitFor("the refusal closed", () -> !refused.isShowing());

      SwingDriver.click(wizard, "Basic authentication");
      SwingDriver.onEdt(() -> {
        fields(wizard).get(1).setText("ci");
        fields(wizard).get(2).setText("pass");
      });
      SwingDriver.click(wizard, "Next >");
      SwingDriver.waitFor("the server's list", () -> table(wizard) != null && table(wizard).getRowCount() == 1);
      SwingDriver.onEdt(() -> table(wizard).setRowSelectionInterval(0, 0));
      SwingDriver.click(wizard, "Finish");

      SwingDriver.waitFor("the mirrored log", () -> {
        List<? extends PathSource> repositories = monitor.getRepositoryManager().getRepositories();
        return !repositories.isEmpty() && repositories.get(0) instanceof ServerConfigSource &&
               new File(repositories.get(0).getFile(), "b1-1.log").isFile();
      });
      assertEquals("Builds", monitor.getRepositoryManager().getRepositories().get(0).getDisplayName());
      assertEquals(List.of(), uncaught);
      SwingDriver.onEdt(monitor.getEventDispatcher().getFrame()::dispose);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(previous);
      service.destroy();
    }
  }

  @Test
  void newRepositoryWithCommandLineInstructions() throws Exception {
    long start = System.currentTimeMillis() / 1000 * 1000;
    File dir = new File(tmp, "nightly");
    MonitorComponent monitor = startArea();
    EventQueue.invokeLater(() -> NewRepositoryWizard.show(monitor));
    JDialog wizard = SwingDriver.dialog("New Repository");
    clickTile(wizard, "Command line");
    SwingDriver.click(wizard, "Next >");
    SwingDriver.waitFor("the repository setup", () -> fields(wizard).size() == 2);
    SwingDriver.onEdt(() -> {
      fields(wizard).get(0).setText("Nightly");
      fields(wizard).get(1).setText(dir.getPath());
    });
    SwingDriver.click(wizard, "Finish");
    // the instructions page is handed to the desktop, which Xvfb lacks
    SwingDriver.click(SwingDriver.dialogShowing("Cannot open"), "OK");
    SwingDriver.waitFor("the wizard closed", () -> !wizard.isShowing());

    assertEquals("Nightly", RepositoryMetaStore.readRepositoryInfo(dir).getName());
    assertEquals(dir, monitor.getRepositoryManager().getRepositories().get(0).getFile());
    File[] pages = new File(System.getProperty("java.io.tmpdir")).listFiles((d, name) -> name.startsWith("youmonitor_instructions_"));
    assertTrue(Arrays.stream(pages).anyMatch(page -> page.lastModified() >= start && read(page).contains("repository=" + dir.getAbsolutePath())),
               "the instructions page for the repository is written");
    SwingDriver.onEdt(monitor.getEventDispatcher().getFrame()::dispose);
  }

  /**
   * The area as the start opens it, with no statistics before it (they become its own).
   */
  @NotNull
  private static MonitorComponent startArea() throws Exception {
    UsageStatistics.current = null;
    MonitorComponent monitor = SessionComponent.create(StartupMode.UI).getParent().getMonitorComponentBuilder().build();
    // as AppLauncher does before the area starts
    FileOpener.install(monitor.getSettingsRegistry());
    monitor.getMonitorSession().start();
    SwingDriver.waitFor("the area's window", () -> ConfigHolder.instance == monitor.getEventDispatcher());
    return monitor;
  }

  @NotNull
  private static String read(@NotNull File file) {
    try {
      return Files.readString(file.toPath());
    } catch (java.io.IOException e) {
      return "";
    }
  }

  /**
   * Presses and releases the mouse on the tile that shows the text.
   */
  static void clickTile(@NotNull Container root, @NotNull String text) throws Exception {
    SwingDriver.onEdt(() -> {
      Component tile = label(root, text);
      while (Arrays.stream(tile.getMouseListeners()).noneMatch(l -> l instanceof MouseAdapterBase)) tile = tile.getParent();
      for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
        tile.dispatchEvent(new MouseEvent(tile, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
      }
    });
  }

  private static Component label(@NotNull Container root, @NotNull String text) {
    for (Component c : root.getComponents()) {
      if (c instanceof JLabel && text.equals(((JLabel) c).getText()) && c.isShowing()) return c;
      if (c instanceof Container) {
        Component found = label((Container) c, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  static List<JTextComponent> fields(@NotNull Container root) {
    List<JTextComponent> result = new ArrayList<>();
    for (Component c : root.getComponents()) {
      if (c instanceof JTextComponent && c.isShowing()) result.add((JTextComponent) c);
      if (c instanceof Container) result.addAll(fields((Container) c));
    }
    return result;
  }

  private static JTable table(@NotNull Container root) {
    for (Component c : root.getComponents()) {
      if (c instanceof JTable && c.isShowing()) return (JTable) c;
      if (c instanceof Container) {
        JTable found = table((Container) c);
        if (found != null) return found;
      }
    }
    return null;
  }
}
