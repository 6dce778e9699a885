package com.alvero.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.ak.table.TreeTable;
import com.alvero.attach.StandInLibrary;
import com.alvero.ak.ui.SelectableItem;
import com.alvero.calltree.CallTreeMerger;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.component.BehindGate;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.controller.FlagNames;
import com.alvero.export.TableCsvExport;
import com.alvero.heap.convert.SnapshotWriter;
import com.alvero.snapshot2.IndexBuffer;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.Span;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Views of a performance snapshot the program wrote, opened in the main window: the threads tab,
 * the event timeline and the call tree of recorded allocations.
 */
class SnapshotViewsTest {
  @TempDir
  static Path dir;
  static TabbedPane tabs;

  private static int nextRow = 1;

  // an event of thread 5 at the frame: start, end, then the table's own slots
  private static void event(SnapshotDatabase db, int table, int frame, long start, long end, int... slots) {
    IndexBuffer row = new IndexBuffer();
    row.count = table;
    row.offset = 100 + nextRow;
    row.indices = new int[6 + slots.length];
    row.indices[0] = (int) start;
    row.indices[2] = (int) end;
    row.indices[4] = 5;
    row.indices[5] = frame;
    System.arraycopy(slots, 0, row.indices, 6, slots.length);
    db.events.put(nextRow++, row);
  }

  @BeforeAll
  static void openSnapshot() throws Exception {
    StandInLibrary.ensure();
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    int main = db.addMethodSlot();
    db.setMethod(main, db.internString("app.Main", true), db.internString("main", true), db.internString("()V", true), 0, 0, 0);
    int load = db.addMethodSlot();
    db.setMethod(load, db.internString("app.Store", true), db.internString("load", true), db.internString("()V", true), 0, 0, 0);
    CodePointTable codePoints = new CodePointTable();
    int top = CallTreeMerger.findOrAddChild(db, 0, db.internCodePoint(codePoints, main, 0));
    int frame = CallTreeMerger.findOrAddChild(db, top, db.internCodePoint(codePoints, load, 7));
    db.defineThread(5, db.internString("main", true), db.internString("system", true), 0, 1, 0L, 0, 0L, 0L);
    // 25 objects of 1200 bytes recorded at app.Store.load
    Span allocations = new Span();
    allocations.start = 25;
    allocations.end = 1200;
    db.allocInfos.put(db.getValueIndex(1, frame, true), allocations);
    // a database connection at 1000-5000 ns with a statement at 1000-1100, and a second connection
    // at 6000-7000 (database events are the ones the threads tab shows at first)
    String columns = "uptime_ns\n1\nuptime_ns.end\n1\nthread\n0\nframe\n0\n";
    db.defineTable(32, "SQL\n5\n" + columns + "Database\n2\n");
    db.defineTable(33, "Statement\n5\n" + columns + "32\n3\n");
    event(db, 32, frame, 1000, 5000, db.internString("jdbc:h2:mem:a", true));
    event(db, 33, frame, 1000, 1100, 101);
    event(db, 32, frame, 6000, 7000, db.internString("jdbc:h2:mem:b", true));
    db.completeLoading();
    File file = dir.resolve("views.snapshot").toFile();
    new SnapshotWriter(db, file, "views", null, null, 0L, 1L, FlagNames.ALLOCATION_RECORDING);

    SettingsModel window = BehindGate.open("-open", file.getPath()).getMainWindow();
    SwingDriver.waitFor("the snapshot's tab", () -> (tabs = find(window.getTabPanel(), TabbedPane.class)) != null);
  }

  @Test
  void threadsTabCountsTheEventsOfAThread() throws Exception {
    select("Threads");
    SwingDriver.waitFor("the thread's event count", () -> builderTexts(tabs).contains("Events: 3"));
  }

  @Test
  void eventTimelineNestsTheStatementInItsConnection() throws Exception {
    select("Events");
    TreeTable<?>[] timeline = new TreeTable<?>[1];
    SwingDriver.waitFor("the event timeline", () -> (timeline[0] = table("Timeline")) != null && timeline[0].getTreeModel().getRoots().length > 0);
    SwingDriver.onEdt(() -> {
      Object[] roots = timeline[0].getTreeModel().getRoots();
      assertEquals(2, roots.length);
      assertEquals(1, ((TreeTable) timeline[0]).getTreeModel().getChildren(roots[0]).length);
    });
  }

  @Test
  void memoryTabShowsRecordedAllocationsInTheCallTree() throws Exception {
    select("Memory");
    SwingDriver.waitFor("the allocation call tree item", () -> item("Call tree – All threads merged") != null);
    SwingDriver.onEdt(() -> item("Call tree – All threads merged").setSelected(true));
    TreeTable<?>[] tree = new TreeTable<?>[1];
    SwingDriver.waitFor("the allocation call tree", () -> (tree[0] = table("Allocation telemetry")) != null);
    StringWriter csv = new StringWriter();
    SwingDriver.onEdt(() -> {
      try {
        tree[0].getTreeModel().expandAll();
        new TableCsvExport(tree[0]).writeTo(csv);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    assertTrue(csv.toString().contains("app.Store.load()\",\"25\""), csv.toString());
  }

  private static void select(String title) throws Exception {
    SwingDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
  }

  private static TreeTable<?> table(String report) {
    TreeTable<?>[] found = new TreeTable<?>[1];
    SwingUtils.forEachComponent(tabs, TreeTable.class, t -> {
      if (t.isShowing() && report.equals(t.getMenuProvider().myDescription)) found[0] = t;
    });
    return found[0];
  }

  private static SelectableItem item(String text) {
    SelectableItem[] found = new SelectableItem[1];
    SwingUtils.forEachComponent(tabs, SelectableItem.class, i -> {
      if (i.isShowing() && SwingDriver.texts(i).contains(text)) found[0] = i;
    });
    return found[0];
  }

  private static String builderTexts(Container root) {
    StringBuilder sb = new StringBuilder();
    SwingUtils.forEachComponent(root, TextBuilder.class, t -> {
      if (t.isShowing()) sb.append(t.getText()).append('\n');
    });
    return sb.toString();
  }

  private static <T extends Component> T find(Container root, Class<T> type) {
    Object[] found = new Object[1];
    SwingUtils.forEachComponent(root, type, c -> found[0] = c);
    return type.cast(found[0]);
  }
}
