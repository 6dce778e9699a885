/*
 * Writes small CPU snapshots through SnapshotDatabase and SnapshotWriter, opens the first in one
 * application instance behind the licence gate, and drives its main menu, context menus and
 * keyboard as a user would. Results are read back from the list of open snapshots, CSV exports of
 * the showing tables, the clipboard and menu check states. All cases share the static app and
 * window, so snapshots and tabs opened by one case stay open for the next. Every UI access goes
 * through SwingDriver.onEdt or waitFor polling.
 */
package com.alvero.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.ak.table.TreeTable;
import com.alvero.ak.ui.SelectableItem;
import com.alvero.attach.StandInLibrary;
import com.alvero.calltree.CallTreeMerger;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.component.BehindGate;
import com.alvero.component.ConfigStore;
import com.alvero.component.SaveScheduler;
import com.alvero.component.SessionComponent;
import com.alvero.export.TableCsvExport;
import com.alvero.heap.convert.SnapshotWriter;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.FilterManager;
import com.alvero.ui.SettingsModel;
import com.alvero.ui.SwingDriver;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabbedPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main menu and the call tree's context menu on CPU snapshots the program wrote, opened in the
 * main window behind the licence gate.
 */
class SnapshotMenusTest {
  @TempDir
  static Path dir;
  /**
   * Created once in openSnapshot and shared by every case.
   */
  static SessionComponent app;
  static SettingsModel window;
  static File first;
  static File second;

  /**
   * A snapshot whose one call chain runs through the methods ("class.name") with these times.
   */
  private static File write(String name, long[] times, String... methods) throws Exception {
    // Builds the snapshot in memory. Each method becomes a child frame of the previous one,
    // starting from frame 0.
    SnapshotDatabase db = new SnapshotDatabase(new FilterManager(new ConfigStore(dir.toFile()), new SaveScheduler()));
    CodePointTable codePoints = new CodePointTable();
    int frame = 0;
    for (int i = 0; i < methods.length; i++) {
      // Splits at the last dot, so "app.Worker.work" becomes class "app.Worker" and method "work".
      int dot = methods[i].lastIndexOf('.');
      int method = db.addMethodSlot();
      db.setMethod(method, db.internString(methods[i].substring(0, dot), true), db.internString(methods[i].substring(dot + 1), true),
                   db.internString("()V", true), 0, 0, 0);
      // findOrAddChild chains each frame under the one before it, so the methods form a single
      // call chain. Each code point gets the number i + 1.
      frame = CallTreeMerger.findOrAddChild(db, frame, db.internCodePoint(codePoints, method, i + 1));
      // times[i] is stored for that frame with 1 as the last argument. As the other tests show,
      // 40_000_000 appears as 40 in the millisecond columns.
      db.cpuProfile.set(db.getValueIndex(1, frame, true), times[i], 1);
    }
    db.defineThread(5, db.internString("main", true), db.internString("system", true), 0, 1, 0L, 0, 0L, 0L);
    // Loading is completed before the database is written.
    db.completeLoading();
    File file = dir.resolve(name).toFile();
    // The constructor alone writes the snapshot file.
    new SnapshotWriter(db, file, "session", null, null, 0L, 1L, 0L);
    return file;
  }

  @BeforeAll
  static void openSnapshot() throws Exception {
    StandInLibrary.ensure();
    // main takes 40 ms and work 30 ms in first; main takes 60 ms and work 20 ms in second. The
    // compare and copy tests depend on these numbers.
    first = write("first.snapshot", new long[] {40_000_000L, 30_000_000L}, "app.Main.main", "app.Worker.work");
    second = write("second.snapshot", new long[] {60_000_000L, 20_000_000L}, "app.Main.main", "app.Worker.work");
    // windows that earlier tests left open would take the keyboard focus
    SwingDriver.onEdt(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing).forEach(Window::dispose));
    // Opens the application with the first snapshot on the command line. The tab appears
    // asynchronously, so the next line polls for it.
    app = BehindGate.open("-open", first.getPath());
    window = app.getMainWindow();
    SwingDriver.waitFor("the snapshot's tab", () -> openFiles().contains("first.snapshot"));
  }

  @Test
  void openDialogUnpacksZipAndGzAndRecentReopensAClosedOne() throws Exception {
    File zip = dir.resolve("packed.zip").toFile();
    // A ZIP with one entry that holds a copy of the second snapshot.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("packed.snapshot"));
      Files.copy(second.toPath(), out);
    }
    File gz = dir.resolve("zipped.snapshot.gz").toFile();
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
      Files.copy(second.toPath(), out);
    }
    // unpacked into the snapshot directory, under a name not taken yet
    openNotListed(zip);
    // openFiles starts with a newline and ends every name with one, so "\npacked.zip_unpacked"
    // matches only a name that begins that way.
    SwingDriver.waitFor("the unpacked ZIP", () -> openFiles().contains("\npacked.zip_unpacked"));
    openNotListed(gz);
    SwingDriver.waitFor("the unpacked GZ", () -> openFiles().contains("\nzipped"));
    // Pulls out the whole open file name that starts with "zipped", whatever suffix the unpacking
    // added.
    String unpacked = openFiles().replaceAll("(?s).*\n(zipped[^\n]*)\n.*", "$1");

    // close the GZ's snapshot, then open it again from the recent snapshots
    focus(pane(unpacked));
    menu("File", "Close Snapshot");
    SwingDriver.waitFor("the closed snapshot", () -> !openFiles().contains("\n" + unpacked));
    menu("File", "Recent Snapshots", unpacked);
    SwingDriver.waitFor("the reopened snapshot", () -> openFiles().contains("\n" + unpacked));
    // The unpacked copies are marked for deletion when the JVM exits.
    database(unpacked).getSnapshotFileOrFail().deleteOnExit();
    openFiles().lines().filter(n -> n.startsWith("packed.zip_unpacked")).forEach(n -> database(n).getSnapshotFileOrFail().deleteOnExit());
  }

  @Test
  void compareShowsTheCallTreeDifference() throws Exception {
    // Opens second directly through the action rather than through the dialog, and waits for its
    // tab.
    SwingDriver.onEdt(() -> OpenSnapshotAction.openSnapshot(app, second));
    SwingDriver.waitFor("the second snapshot", () -> openFiles().contains("second.snapshot"));
    focus(pane("second.snapshot"));
    menu("File", "Compare Snapshot with...", "first.snapshot");
    TreeTable<?> diff = showingTable("Comparison with first.snapshot");
    String csv = csv(diff);
    // main: 40 ms before, 60 after; work: 30 before, 20 after
    assertTrue(csv.contains("\"20\",\"40\",\"60\"") && csv.contains("\"-10\",\"30\",\"20\""), csv);
  }

  @Test
  void callTreeMenuOpensViewsWhatIfAndCopies() throws Exception {
    TabbedPane tabs = pane("first.snapshot");
    focus(tabs);
    SwingDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("CPU")));
    selectItem(tabs, "Call tree – All threads merged");
    TreeTable<?> tree = showingTable("CPU");
    // Row 2 is the row that the Copy check below shows to be app.Worker.work.
    selectRow(tree, 2);

    popup(tree, "Copy");
    // The copied row keeps its tree indentation, then shows the time and the other columns
    // separated by spaces.
    assertEquals("  app.Worker.work() 30 30 1", clipboard());
    // The column item is matched by its full text, which already contains a parenthesis.
    popup(tree, "Copy Column Value", "30 (Time (ms))");
    assertEquals("30", clipboard());
    popup(tree, "Copy Stacktrace");
    assertEquals(" app.Worker.work()\n app.Main.main()\n", clipboard());

    popup(tree, "Method Merged Callees");
    SwingDriver.waitFor("merged callees", () -> tabs.indexOfTab("Merged callees of work()") >= 0);
    // Opening the merged callees selected their tab, so CPU is selected and focused again before
    // the next popup.
    SwingDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("CPU")));
    focus(tree);
    popup(tree, "Method Back Traces");
    SwingDriver.waitFor("back traces", () -> tabs.indexOfTab("Back traces of work()") >= 0);
    SwingDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("CPU")));
    focus(tree);
    popup(tree, "Exclude Method");
    // without app.Worker.work, main takes its own 10 ms
    String csv = csv(showingTable("CPU (What-If)"));
    assertTrue(csv.contains("app.Main.main()\",\"10\""), csv);

    // Select Previous Tab goes to the back traces, Close Tab closes them
    focus(showingTable("CPU (What-If)"));
    menu("File", "Select Previous Tab");
    SwingDriver.waitFor("the back traces selected", () -> "Back traces of work()".equals(tabs.getTitleAt(tabs.getSelectedIndex())));
    menu("File", "Close Tab");
    SwingDriver.waitFor("the back traces closed", () -> tabs.indexOfTab("Back traces of work()") < 0);
    int closed = tabs.getSelectedIndex();
    menu("File", "Select Next Tab");
    // Closing the back traces moves the selection. Select Next Tab then moves one further,
    // wrapping past the last tab through the modulo.
    SwingDriver.waitFor("the next tab selected", () -> tabs.getSelectedIndex() == (closed + 1) % tabs.getTabCount());
  }

  @Test
  void enterExpandsFilteredCallsAndUndoCollapsesThem() throws Exception {
    // A four-frame chain whose two middle frames are JDK methods: 40, 35, 33 and 30 ms.
    File filtered = write("filtered.snapshot", new long[] {40_000_000L, 35_000_000L, 33_000_000L, 30_000_000L},
                          "app.Main.main", "java.util.ArrayList.forEach", "java.util.function.Consumer.accept", "app.Worker.work");
    SwingDriver.onEdt(() -> OpenSnapshotAction.openSnapshot(app, filtered));
    SwingDriver.waitFor("the snapshot", () -> openFiles().contains("filtered.snapshot"));
    TabbedPane tabs = pane("filtered.snapshot");
    focus(tabs);
    SwingDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("CPU")));
    selectItem(tabs, "Call tree – All threads merged");
    TreeTable<?> tree = showingTable("CPU");
    // the JDK frames collapse into forEach
    assertTrue(!csv(tree).contains("Consumer.accept") && csv(tree).contains("app.Worker.work()"), csv(tree));
    selectRow(tree, 2);
    focus(tree);
    // Sends an Enter key press straight to the table, on the event thread, while row 2 is
    // selected.
    SwingDriver.onEdt(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
    // The expanded Consumer.accept frame shows its own 33 ms.
    SwingDriver.waitFor("the filtered calls", () -> csv(tree).contains("java.util.function.Consumer.accept()\",\"33\""));
    popup(tree, "Undo \"Expand Filtered Calls\"");
    SwingDriver.waitFor("the filtered calls collapsed again", () -> !csv(tree).contains("Consumer.accept"));
  }

  @Test
  void viewAndSettingsTogglesFlipTheirState() throws Exception {
    focus(pane("first.snapshot"));
    // An array holder, because the lambda cannot assign to a local variable.
    Component[] helpBar = {null};
    SwingDriver.onEdt(() -> helpBar[0] = window.getHelpBar().getPanel());
    boolean confirm = app.getUiState().isConfirmExit();
    menu("Settings", "Show Confirmation on Exit");
    SwingDriver.waitFor("the exit confirmation switched", () -> app.getUiState().isConfirmExit() != confirm);
    menu("Settings", "Show Confirmation on Exit");
    SwingDriver.waitFor("the exit confirmation back", () -> app.getUiState().isConfirmExit() == confirm);
    menu("Settings", "Show Help Bar");
    SwingDriver.waitFor("the help bar hidden", () -> !helpBar[0].isVisible());
    menu("Settings", "Show Help Bar");
    SwingDriver.waitFor("the help bar shown", () -> helpBar[0].isVisible());

    for (String toggle : new String[] {"Status Bar", "Side Panel", "Column Headers"}) {
      boolean before = checked("View", toggle);
      menu("View", toggle);
      // An empty event-thread task waits until the click that menu queued has run, before the
      // state is read.
      SwingDriver.onEdt(() -> { });
      assertNotEquals(before, checked("View", toggle), toggle);
      // Each toggle is flipped back, so later cases see the original layout.
      menu("View", toggle);
    }
  }

  // -- driving the UI as a user does

  private static void openNotListed(File file) throws Exception {
    menu("File", "Open Snapshot...");
    SwingDriver.click(SwingDriver.dialog("Open Snapshot"), "Open Snapshot Not Listed Here...");
    JDialog chooser = SwingDriver.dialog("Open Another Snapshot");
    SwingDriver.onEdt(() -> {
      JFileChooser fc = find(chooser, JFileChooser.class);
      fc.setSelectedFile(file);
      fc.approveSelection();
    });
  }

  /**
   * Clicks a main menu item as a user does: opening a menu fills it for the window as it is then.
   */
  private static void menu(String... path) throws Exception {
    // Selecting the top menu fills it for the window's current state. It is deselected again
    // before the item is clicked.
    JMenuItem[] clicked = new JMenuItem[1];
    SwingDriver.onEdt(() -> {
      for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
        JMenu menu = window.getJMenuBar().getMenu(i);
        if (!menu.getText().equals(path[0])) continue;
        menu.setSelected(true);
        JMenuItem item = item(menu.getMenuComponents(), Arrays.copyOfRange(path, 1, path.length));
        menu.setSelected(false);
        assertTrue(item.isEnabled(), String.join("/", path));
        clicked[0] = item;
      }
    });
    // queued, so that a modal dialog it opens does not block the test
    EventQueue.invokeLater(() -> clicked[0].doClick(0));
  }

  /**
   * Reads the selected state of a check item by the same path rules as menu, without clicking it.
   */
  private static boolean checked(String... path) throws Exception {
    boolean[] result = new boolean[1];
    SwingDriver.onEdt(() -> {
      for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
        JMenu menu = window.getJMenuBar().getMenu(i);
        if (!menu.getText().equals(path[0])) continue;
        menu.setSelected(true);
        result[0] = item(menu.getMenuComponents(), Arrays.copyOfRange(path, 1, path.length)).isSelected();
        menu.setSelected(false);
      }
    });
    return result[0];
  }

  /**
   * Opens the context menu of the table from the keyboard and clicks the item.
   */
  private static void popup(TreeTable<?> table, String... path) throws Exception {
    focus(table);
    // Invokes the table's showPopupMenu action, as the keyboard shortcut would.
    SwingDriver.onEdt(() -> table.getActionMap().get("showPopupMenu").actionPerformed(null));
    JPopupMenu[] menu = new JPopupMenu[1];
    // The popup may be shown in any window, so every window is searched for a showing JPopupMenu.
    SwingDriver.waitFor("the context menu", () -> {
      for (Window w : Window.getWindows()) {
        SwingUtils.forEachComponent(w, JPopupMenu.class, m -> {
          if (m.isShowing()) menu[0] = m;
        });
      }
      return menu[0] != null;
    });
    SwingDriver.onEdt(() -> {
      JMenuItem item = item(menu[0].getComponents(), path);
      // The popup is hidden before the click, so it does not stay open for the next case.
      menu[0].setVisible(false);
      assertTrue(item.isEnabled(), String.join("/", path));
      item.doClick(0);
    });
  }

  /**
   * Walks the menu path. An item matches when its text equals the step or starts with the step
   * followed by " (". For example, path "Status Bar" also matches "Status Bar (…)". Every step
   * before the last must be a JMenu. AssertionError is thrown when no item matches.
   */
  private static JMenuItem item(Component[] items, String... path) {
    for (Component c : items) {
      if (c instanceof JMenuItem && ((JMenuItem) c).getText() != null
          && (((JMenuItem) c).getText().equals(path[0]) || ((JMenuItem) c).getText().startsWith(path[0] + " ("))) {
        return path.length == 1 ? (JMenuItem) c : item(((JMenu) c).getMenuComponents(), Arrays.copyOfRange(path, 1, path.length));
      }
    }
    throw new AssertionError("no item " + path[0]);
  }

  /**
   * A TabbedPane is first selected in the main tab panel. Each failed poll then brings the window
   * to the front and asks for focus again, until the component becomes the permanent focus owner.
   */
  private static void focus(Component c) throws Exception {
    SwingDriver.onEdt(() -> {
      if (c instanceof TabbedPane) window.getTabPanel().setSelectedComponent((TabbedPane) c);
    });
    SwingDriver.waitFor("the focus", () -> {
      if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == c) return true;
      window.toFront();
      c.requestFocus();
      return false;
    });
  }

  private static void selectRow(TreeTable<?> table, int row) throws Exception {
    // Rows load asynchronously, so the wait ends once index row exists.
    SwingDriver.waitFor("the rows", () -> table.getRowCount() > row);
    SwingDriver.onEdt(() -> table.setRowSelectionInterval(row, row));
  }

  private static void selectItem(Container root, String text) throws Exception {
    // The item is selected inside the poll, as soon as a showing item with that text is found.
    SwingDriver.waitFor(text, () -> {
      SelectableItem[] found = new SelectableItem[1];
      SwingUtils.forEachComponent(root, SelectableItem.class, i -> {
        if (i.isShowing() && SwingDriver.texts(i).contains(text)) found[0] = i;
      });
      if (found[0] != null) found[0].setSelected(true);
      return found[0] != null;
    });
  }

  /**
   * The showing tree table of the selected snapshot tab titled so.
   */
  private static TreeTable<?> showingTable(String tabTitle) throws Exception {
    TreeTable<?>[] found = new TreeTable<?>[1];
    // Looks only at panes whose selected tab has this exact title, and takes the first showing
    // tree table inside. The wait also requires at least one row.
    SwingDriver.waitFor("the table of " + tabTitle, () -> {
      SwingUtils.forEachComponent(window.getTabPanel(), TabbedPane.class, tabs -> {
        int i = tabs.getSelectedIndex();
        if (tabs.isShowing() && i >= 0 && tabs.getTitleAt(i).equals(tabTitle)) {
          SwingUtils.forEachComponent((Container) tabs.getComponentAt(i), TreeTable.class, t -> {
            if (t.isShowing() && found[0] == null) found[0] = t;
          });
        }
      });
      return found[0] != null && found[0].getRowCount() > 0;
    });
    return found[0];
  }

  private static String csv(TreeTable<?> table) {
    StringWriter csv = new StringWriter();
    Runnable write = () -> {
      try {
        // Expands every node first, so the CSV contains nested rows as well.
        table.getTreeModel().expandAll();
        new TableCsvExport(table).writeTo(csv);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    };
    try {
      // Runs the export in place when already on the event dispatch thread, and otherwise hands it
      // to SwingDriver.onEdt.
      if (EventQueue.isDispatchThread()) write.run();
      else SwingDriver.onEdt(write);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return csv.toString();
  }

  private static String clipboard() throws Exception {
    // Reads the system clipboard as a string. The clipboard is shared with everything else on the
    // machine.
    return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
  }

  private static String openFiles() {
    // Produces e.g. "\nfirst.snapshot\nsecond.snapshot\n". The framing newlines let callers match
    // whole names or name prefixes.
    StringBuilder sb = new StringBuilder("\n");
    for (SnapshotDatabase db : app.getSnapshotManager().getOpenSnapshots()) {
      sb.append(db.getSnapshotFileOrFail().getName()).append('\n');
    }
    return sb.toString();
  }

  private static SnapshotDatabase database(String name) {
    for (SnapshotDatabase db : app.getSnapshotManager().getOpenSnapshots()) {
      if (db.getSnapshotFileOrFail().getName().equals(name)) return db;
    }
    // Throws AssertionError when no open snapshot has that file name.
    throw new AssertionError(name);
  }

  private static TabbedPane pane(String name) {
    return window.getTabPanel().findPane(database(name));
  }

  /**
   * Returns the first component of that type found under root, or null when there is none.
   */
  private static <T extends Component> T find(Container root, Class<T> type) {
    Object[] found = new Object[1];
    SwingUtils.forEachComponent(root, type, c -> {
      if (found[0] == null) found[0] = c;
    });
    return type.cast(found[0]);
  }
}
