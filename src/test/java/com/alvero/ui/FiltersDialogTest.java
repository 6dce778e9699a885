package com.alvero.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvero.ak.table.TreeTable;
import com.alvero.attach.StandInLibrary;
import com.alvero.component.HomeSession;
import com.alvero.component.SessionComponent;
import com.alvero.component.StartupMode;
import com.alvero.statistics.UsageStatistics;
import com.alvero.snapshot2.NamedBlock;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The filters dialog as the View menu opens it: copy a filter under a new name, remove one, apply.
 */
class FiltersDialogTest {
  @TempDir
  File home;

  private static <C extends Component> C find(Container root, Class<C> type) {
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) return type.cast(c);
      if (c instanceof Container) {
        C found = find((Container) c, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static void select(TreeTable<NamedBlock> table, String name) throws Exception {
    SwingDriver.onEdt(() -> {
      for (int row = 0; row < table.getRowCount(); row++) {
        if (table.getRowObject(row).getName().equals(name)) table.selectRow(row);
      }
    });
  }

  private static List<String> names(NamedBlock[] filters) {
    List<String> names = new ArrayList<>();
    for (NamedBlock f : filters) names.add(f.getName());
    return names;
  }

  @Test
  @SuppressWarnings("unchecked")
  void copiedFilterIsAddedAndRemovedOneIsGoneOnceApplied() throws Exception {
    StandInLibrary.ensure();
    SessionComponent session = HomeSession.create(StartupMode.UI, home);
    UsageStatistics.current = session.getUsageStatistics();
    FilterManager filters = session.getFilterManager();
    EventQueue.invokeLater(() -> new FiltersDialog(filters, session.getSaveScheduler(), session.getSettingsRegistry()).showDialog("Filters"));
    JDialog dialog = SwingDriver.dialog("Filters");
    TreeTable<NamedBlock> table = find(dialog, TreeTable.class);

    select(table, "Apple");
    SwingDriver.click(dialog, "Copy...");
    JDialog copy = SwingDriver.dialog("Copy Filter");
    SwingDriver.onEdt(() -> find(copy, JTextField.class).setText("Apple 2"));
    SwingDriver.click(copy, "OK");
    SwingDriver.waitFor("copy listed", () -> !copy.isShowing());

    select(table, "Eclipse");
    SwingDriver.click(dialog, "Remove");
    SwingDriver.click(dialog, "OK");
    SwingDriver.waitFor("dialog closed", () -> !dialog.isShowing());

    List<String> applied = names(filters.getFilters());
    assertTrue(applied.contains("Apple") && applied.contains("Apple 2"), applied.toString());
    assertFalse(applied.contains("Eclipse"), applied.toString());
    String saved = new String(Files.readAllBytes(new File(home, "config/filters-j2016.xml").toPath()), StandardCharsets.UTF_8);
    assertTrue(saved.contains("name=\"Apple 2\"") && saved.contains("<deleted name=\"Eclipse\"/>"), saved);
  }
}
