/*
 * Shows the remote snapshots offered for transfer in a captioned table inside a TransferDialog.
 * The dialog reads either the selection or the full list through this panel. The table's filter
 * callback forwards to the dialog's onOk.
 */
package com.alvero.snapshot;

import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.controller.TransferableSnapshot;
import com.alvero.util.Assertions;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

final class SnapshotPanel extends JPanel {

  @NotNull
  private final SnapshotTableModel model;
  @NotNull private final TreeTable<TransferableSnapshot> table;

  public SnapshotPanel(@NotNull List<? extends TransferableSnapshot> snapshots) {
    super(new GridBagLayout());
    UsageStatistics.registerComponent(this);

    model = new SnapshotTableModel(snapshots);

    table = new TreeTableBuilder<>()
        .withProvider(model)
        .withFilter(e -> {
          // This runs onOk, which throws ProfilerException when no row is selected, so the
          // callback only returns true if the dialog accepted the selection.
          openTransferDialog();
          return true;
        })
        .withHeaderSticky()
        .build();

    // The caption gets zero weights, while the scroll pane gets weights of 1.0 and fills both
    // ways, so only the table grows with the panel.
    add(SwingUtils.createLabel("Choose remote snapshots to transfer", table),
        new GridConstraints(0, 1, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 5, 0)));

    TreeScrollPane scrollPane = new TreeScrollPane(table);

    Dimension size = scrollPane.getPreferredSize();
    // Only the width is fixed, at 800; the scroll pane keeps its own preferred height.
    size.width = 800;
    scrollPane.setPreferredSize(size);

    add(scrollPane, new GridConstraints(0, 2, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
  }

  private void openTransferDialog() {
    TransferDialog dialog = SwingUtils.findAncestor(TransferDialog.class, table);
    // The panel must sit inside a TransferDialog; otherwise Assertions.check is reached.
    if (dialog == null) Assertions.check();

    dialog.onOk();
  }

  public final JComponent getComponent() {
    return table;
  }

  @NotNull
  public final List<? extends TransferableSnapshot> getSelectedSnapshots() {
    return table.getSelectedObjects();
  }

  public List<? extends TransferableSnapshot> getAllSnapshots() {
    return model.snapshots;
  }

}
