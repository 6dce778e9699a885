/*
 * Shows a session's snapshots as a tree table whose rows come from a SnapshotTable model, and
 * hands out the selected row when it is a file. The static rename helper works on any file through
 * a SnapshotManager and reports every refusal or failure in a dialog instead of throwing.
 */
package com.alvero.snapshot;

import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.util.MessageDialogs;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The list of known snapshot files, grouped by profiling session.
 */
public final class SnapshotsPanel extends JPanel {
  @NotNull
  private final TreeTable<SnapshotNode> table;

  @SuppressWarnings("unchecked")
  public SnapshotsPanel(@NotNull SessionComponent session) {
    super(new BorderLayout());
    AbstractTreeModel<SnapshotNode> model = new SnapshotTable(session, true);
    table = new TreeTableBuilder<SnapshotNode>().withProvider(model).withName("No snapshots found").build();
    add(new TreeScrollPane(table), BorderLayout.CENTER);
  }

  @NotNull
  public TreeTable<SnapshotNode> getTreeView() {
    return table;
  }

  @Nullable
  public SnapshotFile getSelectedSnapshot() {
    Object selected = table.getSelectedObject();
    // A group header row, like no selection, gives null.
    return selected instanceof SnapshotFile ? (SnapshotFile) selected : null;
  }

  /**
   * Asks for a new name and renames the file; an open snapshot is not renamed.
   */
  public static void renameSnapshotFile(@NotNull SnapshotManager manager, @NotNull File file) {
    if (manager.isOpen(file)) {
      MessageDialogs.showWarning("Close the snapshot before renaming it");
      return;
    }
    String name = JOptionPane.showInputDialog(null, "New name:", file.getName());
    // Cancel gives null; blank input or the unchanged name leaves the file alone. The input is
    // trimmed first, so " a.snap " counts the same as "a.snap".
    if (name == null || name.trim().isEmpty() || name.trim().equals(file.getName())) {
      return;
    }
    // The new file stays in the same directory as the old one.
    File target = new File(file.getParentFile(), name.trim());
    // An existing file is refused rather than overwritten.
    if (target.exists()) {
      MessageDialogs.showWarning("File already exists: " + target.getName());
      return;
    }
    // File.renameTo reports failure by returning false rather than by throwing.
    if (!file.renameTo(target)) {
      MessageDialogs.showError("Cannot rename " + file.getName());
      return;
    }
    // The manager is told only after a successful rename, so its recent paths follow the file to
    // its new name.
    manager.updateRecentPath(file, target);
  }
}
