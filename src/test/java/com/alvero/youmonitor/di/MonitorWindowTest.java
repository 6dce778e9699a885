/*
 * Drives the monitor area's Swing window end to end. start builds and starts the monitor
 * component, then waits until its dispatcher is the ConfigHolder instance and its frame is
 * showing. The tests read and change components only inside SwingDriver.onEdt or queued events,
 * since Swing must be used on the event thread. The helpers all, rows, selected and menuItem
 * locate what to check. repository writes a local repository from the demo archive plus a one-test
 * log. Each test disposes the frame in finally, so a failure does not leave a window open.
 */
package com.alvero.youmonitor.di;

import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.table.TreeTable;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.SwingDriver;
import com.alvero.ui.config.ConfigHolder;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.RepositoryManager;
import com.alvero.youmonitor.TestTreeUtils;
import com.alvero.youmonitor.events.EventTreeModel;
import com.alvero.youmonitor.repository.RepositoryView;
import com.alvero.youmonitor.repository.Session2;
import com.alvero.youmonitor.repository.source.FileSource;
import com.alvero.youmonitor.server.RepositoryMetaStore;
import com.alvero.youmonitor.server.protocol.RepositoryInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The repositories area's window, opened by the start of the monitor component that AppComponent2
 * hands on: its own menu, Help | About from it, and the tabs of open repositories with their builds.
 */
class MonitorWindowTest {
  @TempDir
  File tmp;

  @Test
  void aboutFromTheAreaMenu() throws Exception {
    MonitorComponent monitor = start();
    JFrame frame = monitor.getEventDispatcher().getFrame();
    try {
      // The click is queued with invokeLater rather than run and waited for. This keeps the test
      // thread free to find and close the dialog the click opens.
      EventQueue.invokeLater(menuItem(frame, 2, "About AlveRo YouMonitor")::doClick);
      JDialog dialog = SwingDriver.dialog("About AlveRo YouMonitor");
      assertTrue(SwingDriver.texts(dialog).contains("Built on"), SwingDriver.texts(dialog));
      SwingDriver.click(dialog, "OK");
    } finally {
      SwingDriver.onEdt(frame::dispose);
    }
  }

  @Test
  void openedRepositoriesShowTheirBuilds() throws Exception {
    MonitorComponent monitor = start();
    RepositoryManager manager = monitor.getRepositoryManager();
    List<RepositoryView> ended = new ArrayList<>();
    // Collects the sessions that end, so the test can check that closing a tab ends only that
    // tab's session.
    manager.addListener(new RepositoryManager.RepositoryListener() {
      @Override
      public void onSessionEnded(@NotNull RepositoryView session) {
        ended.add(session);
      }
    });
    JFrame frame = monitor.getEventDispatcher().getFrame();
    // The frame's content pane is itself the tabbed pane that holds one tab per open repository.
    JTabbedPane tabs = (JTabbedPane) frame.getContentPane();
    try {
      FileSource nightly = repository("Nightly"), release = repository("Release");
      SwingDriver.onEdt(() -> manager.startSession(nightly, true));
      assertEquals("Nightly", tabs.getTitleAt(0));
      assertEquals(List.of("gradle build", "#2"), rows(frame, 0));
      assertEquals(List.of("Gradle Daemon", "gradle build"), rows(frame, 1));
      // Only showing components are collected, so these are the selected tab's two charts.
      assertEquals(2, all(frame, Chart.class).size(), "heap and CPU");
      SwingDriver.onEdt(() -> {
        Chart<?> chart = all(frame, Chart.class).get(0);
        DataContext context = new DataContext(chart.getView());
        // The data context places the chart's point at the x of the first record's timestamp, so
        // "Build Events" acts on that record.
        context.putValue(DataKeys.PointKey, () -> new Point(chart.getAxis().toX(chart.getColumn().getTimestamp(0)), 0));
        chart.getActionGroup().getActions().stream().filter(a -> "Build Events".equals(a.getName())).findFirst().orElseThrow().perform(context);
      });
      assertEquals("demo:core", selected(frame), "the last event started by the chart's first record");
      SwingDriver.onEdt(() -> all(frame, JComboBox.class).get(0).setSelectedItem(EventTreeModel.ViewMode.PLAIN_LIST));
      // Switching to the plain list lifts all nine events to the top level of the events table.
      assertEquals(9, rows(frame, 1).size(), "every event on top");
      // Selecting the second row of the builds table brings the test case from tests-1.log into
      // the events table.
      SwingDriver.onEdt(() -> all(frame, TreeTable.class).get(0).selectRow(1));
      assertTrue(rows(frame, 1).contains("FooTest.works"), rows(frame, 1).toString());

      SwingDriver.onEdt(() -> manager.startSession(release, true));
      assertEquals(2, tabs.getTabCount());
      SwingDriver.onEdt(() -> all(frame, TreeTable.class).get(1).requestFocus());
      // Focus moves asynchronously, so the test polls until the permanent focus owner is inside
      // the tabbed pane before using the tab menu items.
      SwingDriver.waitFor("the focus in the tab", () -> SwingUtilities.isDescendingFrom(KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner(), tabs));
      EventQueue.invokeLater(menuItem(frame, 0, "Select Previous Tab")::doClick);
      SwingDriver.waitFor("the first tab", () -> tabs.getSelectedIndex() == 0);
      EventQueue.invokeLater(menuItem(frame, 0, "Select Next Tab")::doClick);
      SwingDriver.waitFor("the second tab again", () -> tabs.getSelectedIndex() == 1);
      // Closes the selected second tab, Release. The listener must then hold only Release, and
      // Nightly remains at index 0.
      EventQueue.invokeLater(menuItem(frame, 0, "Close Tab")::doClick);
      SwingDriver.waitFor("the tab closed", () -> tabs.getTabCount() == 1);
      assertEquals("Nightly", tabs.getTitleAt(0));
      assertEquals(List.of("Release"), ended.stream().map(RepositoryView::getDisplayName).collect(Collectors.toList()));
    } finally {
      SwingDriver.onEdt(frame::dispose);
    }
  }

  /**
   * The area as the start opens it; no statistics before it, so that they become its own.
   */
  @NotNull
  private static MonitorComponent start() throws Exception {
    // Clears the static statistics before the start, as the doc comment above requires.
    UsageStatistics.current = null;
    MonitorComponent monitor = SessionComponent.create(StartupMode.UI).getParent().getMonitorComponentBuilder().build();
    monitor.getMonitorSession().start();
    SwingDriver.waitFor("the area's window", () -> ConfigHolder.instance == monitor.getEventDispatcher() && monitor.getEventDispatcher().getFrame().isShowing());
    return monitor;
  }

  @NotNull
  private static JMenuItem menuItem(@NotNull JFrame frame, int menu, @NotNull String text) throws Exception {
    // A one-element array lets the lambda pass its result out, since it cannot assign a local
    // variable.
    JMenuItem[] found = new JMenuItem[1];
    SwingDriver.onEdt(() -> {
      JMenu group = frame.getJMenuBar().getMenu(menu);
      // Opens the menu, as a user would, before reading its items. clearSelectedPath then closes
      // it again, so no popup stays open when the item is clicked later.
      group.doClick();
      for (Component item : group.getMenuComponents()) {
        // If several items share the text, the last one wins.
        if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) found[0] = (JMenuItem) item;
      }
      MenuSelectionManager.defaultManager().clearSelectedPath();
    });
    assertNotNull(found[0], text);
    return found[0];
  }

  /**
   * A local repository with the demo's build log and a test log.
   */
  @NotNull
  private FileSource repository(@NotNull String name) throws Exception {
    File dir = new File(tmp, name);
    RepositoryInfo info = new RepositoryInfo(name, name);
    RepositoryMetaStore.writeRepositoryInfo(dir, info);
    try (ZipInputStream zip = new ZipInputStream(getClass().getResourceAsStream("/demo_repository.zip"))) {
      while (!zip.getNextEntry().getName().equals("demo-1.log")) ;
      // On a ZipInputStream, readAllBytes reads only the current entry, so only demo-1.log is
      // copied.
      Files.write(new File(dir, "build-1.log").toPath(), zip.readAllBytes());
    }
    // Writes a minimal test log: a run header with log version 20170609, then one test case that
    // starts at 10 and ends at 20.
    Files.writeString(new File(dir, "tests-1.log").toPath(), "{\"p\":0,\"t\":1,\"run\":{\"logVersion\":20170609,\"startTime\":1,\"process\":{\"pid\":7},\"system\":{\"machineId\":\"m\",\"cpus\":1}}}\n" +
      "{\"s\":10,\"t\":1,\"testCase\":{\"class\":\"a.FooTest\",\"method\":\"works\"}}\n{\"e\":20,\"t\":1,\"testCase\":{\"status\":\"PASSED\"}}\n");
    return new FileSource(dir, info);
  }

  /**
   * The names in the window's builds table (0) or events table (1).
   */
  @NotNull
  private static List<String> rows(@NotNull JFrame frame, int table) throws Exception {
    List<String> result = new ArrayList<>();
    SwingDriver.onEdt(() -> {
      TreeTable<?> t = all(frame, TreeTable.class).get(table);
      for (int i = 0; i < t.getRowCount(); i++) {
        Object row = t.getRowObject(i);
        // Rows of the events table are LogEvents, and rows of the builds table are Session2.
        result.add(row instanceof LogEvent ? TestTreeUtils.displayName((LogEvent) row) : ((Session2) row).getName());
      }
    });
    return result;
  }

  @NotNull
  private static String selected(@NotNull JFrame frame) throws Exception {
    String[] result = new String[1];
    SwingDriver.onEdt(() -> result[0] = TestTreeUtils.displayName((LogEvent) all(frame, TreeTable.class).get(1).getSelectedObject()));
    return result[0];
  }

  @NotNull
  private static <T extends Component> List<T> all(@NotNull Container root, @NotNull Class<T> type) {
    List<T> result = new ArrayList<>();
    for (Component c : root.getComponents()) {
      // Skips components that are not showing, so the table indexes used elsewhere count only the
      // visible tab's tables. The search still descends into every container.
      if (type.isInstance(c) && c.isShowing()) result.add(type.cast(c));
      if (c instanceof Container) result.addAll(all((Container) c, type));
    }
    return result;
  }
}
