/*
 * Panel that lists methods in a tree table built on MethodTreeModel. Without diffValues the table
 * shows one invocation count column; with them it shows the difference, the old and the new
 * counts. The constructor must run off the event thread; it puts the table in a scroll pane that
 * fills the only grid cell, installs the given actions as popup menu and creates a
 * CallNodeAccessor on the table. refresh only clears the table's model. The ComponentSource
 * getters return the panel and the table.
 */
package com.alvero.calltree;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.TracingMode;
import com.alvero.ui.SampleKind;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.export.ReportName;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.EventThreadGuard;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MethodListPanel extends JPanel implements ComponentSource<MethodInfo> {

  public MethodListPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull String settingsName,
      @NotNull ReportName reportName, @NotNull ActionGroup actions, @NotNull String tabName,
      @NotNull SampleKind sampleKind, @Nullable DiffValues diffValues) {
    super(new GridBagLayout());

    EventThreadGuard.checkOffEventThread();

    MethodTreeModel methodTree = new MethodTreeModel(session, db, TracingMode.of(sampleKind), diffValues);

    // Auto sorting is turned off, and expansion and column settings are stored under settingsName.
    table = new TreeTableBuilder<MethodInfo>().withProvider(methodTree).withName(tabName).withSortMode(reportName)
        .setAutoSort(false).withAutoExpand().withSettings(session.getSettingsRegistry(), settingsName).build();
    // Cell 0, 0 with weight 1.0 both ways and fill BOTH lets the table take all the space.
    add(new TreeScrollPane(table), new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));

    PopupMenus.setActionGroup(table, actions);

    new CallNodeAccessor(table);
  }

  public void refresh() {
    // Refreshing is done only by clearing the table's model.
    table.clearModel();
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    JComponent result = this;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  @Override
  public TreeTable<MethodInfo> getTreeTable() {
    TreeTable<MethodInfo> result = table;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  private final TreeTable<MethodInfo> table;
}
