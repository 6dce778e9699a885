/*
 * A dialog for picking remote snapshots to transfer, with Transfer Selected, Transfer All and
 * Cancel actions. Each transfer action stores its choice in the public selected field and calls
 * close(0). The overridden no-argument close notifies the SnapshotManager before closing.
 */
package com.alvero.snapshot;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.PageDialog;
import com.alvero.ak.context.DataContext;
import com.alvero.controller.TransferableSnapshot;
import com.alvero.snapshot2.SnapshotManager;
import com.alvero.util.ProfilerException;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class TransferDialog extends PageDialog {

  @NotNull private final SnapshotManager project;
  @NotNull private final SnapshotPanel panel;
  /**
   * Stays an empty list unless a transfer action assigns it.
   */
  @NotNull public List<? extends TransferableSnapshot> selected = Collections.emptyList();

  public TransferDialog(@NotNull SnapshotManager project, @NotNull List<? extends TransferableSnapshot> snapshots) {
    this.project = project;

    panel = new SnapshotPanel(snapshots);
    add(panel, "Center");
    setInitialFocus(panel.getComponent());

    ToolbarAction transferSelected = getOkAction();
    transferSelected.setText2("Transfer Selected");
    transferSelected.setOwnSized(true);

    TransferAllAction transferAll = new TransferAllAction();
    transferAll.setOwnSized(true);

    // The OK action, relabeled Transfer Selected, comes first, then Transfer All, then Cancel.
    setActions(transferSelected, transferAll, getCancelAction());
  }

  @Override
  public void onOk() {
    selected = panel.getSelectedSnapshots();
    // An empty selection throws before close(0), so the dialog stays open, though selected now
    // holds the empty list.
    if (selected.size() == 0) {
      throw new ProfilerException("Please select snapshot to transfer");
    }

    close(0);
  }

  private final class TransferAllAction extends ToolbarAction {
    public TransferAllAction() {
      setText2("Transfer All");
    }

    @Override
    public void perform(@NotNull DataContext context) {
      // Takes every snapshot regardless of the table selection, with no empty check.
      selected = panel.getAllSnapshots();
      close(0);
    }
  }

  @Override
  public void close() {
    // The manager is notified before the base class closes the dialog.
    project.notifyChanged();
    super.close();
  }
}
