/*
 * Builds an in-memory snapshot with event tables and planted rows, shows the Inspections panel on
 * it, and checks each inspection's problem count and the tree's context menu. eventSnapshot
 * defines the tables and adds rows through event, which hands out rising row numbers and event
 * keys. A child row links to a parent by holding the parent's key in a slot. showPanel opens a UI
 * session and puts the panel in a frame on the event dispatch thread. counts reads the results
 * back from the Inspection components.
 */
package com.alvero.ak.inspections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvero.attach.StandInLibrary;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.snapshot2.IndexBuffer;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ak.table.TreeTable;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.FilterManager;
import com.alvero.ui.SwingDriver;
import com.alvero.ui.SwingUtils;

import java.awt.Component;
import java.awt.Window;
import java.nio.file.Path;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Inspections tab on a snapshot with file, socket, thread and SQL event tables: Run All runs every
 * event-probe inspection, and each counts what was planted for it.
 */
class InspectionsPanelTest {
  @TempDir
  Path dir;

  /**
   * JUnit makes a new instance for each test, so each planted snapshot starts again at row 1 and
   * key 100.
   */
  private int nextRow = 1;
  private int nextKey = 100;

  /**
   * Adds an event row: start and end time (end 0 for an event that did not end), then the table's
   * other slots; returns the event key.
   */
  private int event(SnapshotDatabase db, int table, long end, int... slots) {
    // The table id goes in count and the new key in offset; the first File row, for example, gets
    // count 32, offset 100 and indices {1000, 0, 5000, 0, path id}, with start at 0, end at 2 and
    // the extra slots from 4.
    IndexBuffer row = new IndexBuffer();
    row.count = table;
    row.offset = nextKey++;
    row.indices = new int[4 + slots.length];
    row.indices[0] = 1000;
    row.indices[2] = (int) end;
    System.arraycopy(slots, 0, row.indices, 4, slots.length);
    db.events.put(nextRow++, row);
    return row.offset;
  }

  private SnapshotDatabase eventSnapshot() {
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    String times = "uptime_ns\n1\nuptime_ns.end\n1\n";
    // Each descriptor is newline-separated: table name, column count, then a name and a type
    // number per column. A column named by another table's id, such as "32", holds the key of a
    // row of that table.
    db.defineTable(32, "File\n3\n" + times + "Path\n2\n");
    db.defineTable(33, "Open\n3\n" + times + "32\n3\n");
    db.defineTable(34, "Close\n3\n" + times + "32\n3\n");
    db.defineTable(35, "Read\n3\n" + times + "32\n3\n");
    db.defineTable(36, "Thread\n3\n" + times + "Name\n2\n");
    db.defineTable(37, "Create\n3\n" + times + "36\n3\n");
    db.defineTable(38, "Start\n3\n" + times + "36\n3\n");
    db.defineTable(39, "SQL\n2\n" + times);
    db.defineTable(40, "Statement\n3\n" + times + "39\n3\n");
    db.defineTable(41, "Query\n4\n" + times + "40\n3\nSQL\n2\n");
    db.defineTable(42, "Socket\n3\n" + times + "Address\n2\n");
    db.defineTable(43, "Open\n3\n" + times + "42\n3\n");
    db.defineTable(44, "Close\n3\n" + times + "42\n3\n");
    db.defineTable(45, "Read\n3\n" + times + "42\n3\n");

    // closed after reading; opened and read but never closed; opened, never used, never closed
    int read = event(db, 32, 5000, db.internString("/data/read", true));
    event(db, 33, 1100, read);
    event(db, 35, 1200, read);
    event(db, 34, 1300, read);
    int leaked = event(db, 32, 5000, db.internString("/data/leaked", true));
    event(db, 33, 1100, leaked);
    event(db, 35, 1200, leaked);
    int idle = event(db, 32, 5000, db.internString("/data/idle", true));
    event(db, 33, 1100, idle);

    // two anonymous threads sharing a name, one of them never started
    int first = event(db, 36, 5000, db.internString("Thread-1", true));
    event(db, 37, 1100, first);
    event(db, 38, 1200, first);
    int second = event(db, 36, 5000, db.internString("Thread-1", true));
    event(db, 37, 1100, second);
    int named = event(db, 36, 5000, db.internString("worker", true));
    event(db, 37, 1100, named);
    event(db, 38, 1200, named);

    // the same query with two different literals
    int connection = event(db, 39, 5000);
    // End 0 leaves the statement open, which the statements-not-closed count of 1 relies on.
    int statement = event(db, 40, 0, connection);
    event(db, 41, 1500, statement, db.internString("select * from t where id = 1", true));
    event(db, 41, 1600, statement, db.internString("select * from t where id = 2", true));

    // a socket read and closed; a socket opened, never used, never closed
    int socket = event(db, 42, 5000, db.internString("localhost:80", true));
    event(db, 43, 1100, socket);
    event(db, 45, 1200, socket);
    event(db, 44, 1300, socket);
    int idleSocket = event(db, 42, 5000, db.internString("localhost:81", true));
    event(db, 43, 1100, idleSocket);
    // Loading is completed only after every row is in.
    db.completeLoading();
    return db;
  }

  /**
   * The inspections panel of the planted event snapshot, shown in the frame.
   */
  private InspectionsPanel showPanel(JFrame frame) throws Exception {
    StandInLibrary.ensure();
    SessionComponent session = SessionComponent.create(StartupMode.UI);
    UsageStatistics.current = session.getUsageStatistics();
    SnapshotDatabase db = eventSnapshot();
    InspectionsPanel[] panel = new InspectionsPanel[1];
    // The panel is built, added and shown on the event dispatch thread; the one-element array
    // carries it out of the lambda.
    SwingDriver.onEdt(() -> {
      panel[0] = new InspectionsPanel(session, db, null, true);
      frame.add(panel[0]);
      frame.setSize(1000, 700);
      frame.setVisible(true);
    });
    return panel[0];
  }

  @Test
  void runAllFindsPlantedEvents() throws Exception {
    JFrame frame = new JFrame("Inspections");
    InspectionsPanel[] panel = {showPanel(frame)};
    SwingDriver.click(panel[0], "Run All");
    // Waits until the run has stopped and sixteen inspections report as completed, so every count
    // is read after the run.
    SwingDriver.waitFor("all inspections run", () -> !panel[0].isRunning() && counts(panel[0]).size() == 16);

    HashMap<String, Integer> counts = counts(panel[0]);
    // Two files have no close event, the leaked one and the idle one, and only the idle one has no
    // read.
    assertEquals(2, (int) counts.get("files-not-closed"));
    assertEquals(1, (int) counts.get("files-not-used"));
    assertEquals(0, (int) counts.get("files-closed-in-finalizer"));
    // Both rows named Thread-1 count as anonymous and share one name; only the second has no start
    // event.
    assertEquals(2, (int) counts.get("anonymous-threads"));
    assertEquals(1, (int) counts.get("thread-not-started"));
    assertEquals(1, (int) counts.get("threads-with-non-unique-names"));
    // The two queries differ only in their literal, which makes one query that can be
    // parametrized.
    assertEquals(1, (int) counts.get("queries-can-be-parametrized"));
    assertEquals(1, (int) counts.get("statements-not-closed"));
    // Of the two sockets, only the second has neither a read nor a close.
    assertEquals(1, (int) counts.get("socket-connection-not-used"));
    assertEquals(1, (int) counts.get("socket-connection-not-closed"));
    assertFalse(panel[0].isRunning());
    SwingDriver.onEdt(frame::dispose);
  }

  @Test
  void inspectionTreeContextMenuOffersExpandAll() throws Exception {
    JFrame frame = new JFrame("Inspections");
    InspectionsPanel[] panel = {showPanel(frame)};
    TreeTable<?>[] tree = new TreeTable<?>[1];
    SwingDriver.onEdt(() -> {
      // Keeps the first TreeTable found in the panel and triggers its popup-menu action directly.
      SwingUtils.forEachComponent(panel[0], TreeTable.class, t -> {
        if (tree[0] == null) tree[0] = (TreeTable<?>) t;
      });
      tree[0].getActionMap().get("showPopupMenu").actionPerformed(null);
    });
    boolean[] expandAll = new boolean[1];
    // Polls every window for a showing popup menu and notes whether it has an Expand All item.
    // Each popup it inspects is then hidden, so none stays open.
    SwingDriver.waitFor("the context menu", () -> {
      for (Window w : Window.getWindows()) {
        SwingUtils.forEachComponent(w, JPopupMenu.class, m -> {
          if (!m.isShowing()) return;
          for (Component c : m.getComponents()) {
            if (c instanceof JMenuItem && "Expand All".equals(((JMenuItem) c).getText())) expandAll[0] = true;
          }
          m.setVisible(false);
        });
      }
      return expandAll[0];
    });
    SwingDriver.onEdt(frame::dispose);
  }

  /**
   * The problem count of every inspection that completed, by key.
   */
  private static HashMap<String, Integer> counts(InspectionsPanel panel) {
    HashMap<String, Integer> counts = new HashMap<>();
    // Only inspections in the COMPLETED state enter the map, so the waiting condition's size
    // counts finished inspections.
    SwingUtils.forEachComponent(panel, Inspection.class, inspection -> {
      if (inspection.state == Inspection.State.COMPLETED) {
        counts.put(inspection.getKey(), inspection.problemCount);
      }
    });
    return counts;
  }
}
