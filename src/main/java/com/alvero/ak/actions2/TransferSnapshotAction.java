/*
 * Toolbar item that copies snapshots from the remote session to the local machine, skipping those
 * already present locally. perform hops between threads: the session lists transferable snapshots,
 * the event thread rejects an empty list, a progress task rescans the local snapshot catalog and
 * filters by snapshot index, the event thread shows a selection dialog, a second progress task
 * transfers the chosen snapshots one at a time, and the event thread finally reports the result.
 */
package com.alvero.ak.actions2;

import com.alvero.actions.OpenSnapshotAction;
import com.alvero.component.SessionComponent;
import com.alvero.controller.TransferableSnapshot;
import com.alvero.ak.context.DataContext;
import com.alvero.collections.primitive.IntSet;
import com.alvero.snapshot.SnapshotCatalog;
import com.alvero.snapshot.SnapshotFile;
import com.alvero.snapshot.TransferDialog;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.ProgressTask;
import com.alvero.util.Checks;
import com.alvero.util.FileUtils;
import com.alvero.util.MessageDialogs;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class TransferSnapshotAction extends PopupToolItem {
  public TransferSnapshotAction(final @NotNull ToolbarPanel toolbar) {
    super(toolbar);
    setIcon(getIcons().transferIcon);
  }

  @Override
  public void perform(final @NotNull DataContext context) {
    runInSession(() -> {
      // The remote list is fetched in the session context; every dialog is shown later on the
      // event thread.
      var allTransferable = session.getTransferableSnapshots();
      EventQueue.invokeLater(() -> {
        if (allTransferable.size() == 0) {
          MessageDialogs.showInfo("No snapshots to transfer");
          return;
        }
        new ProgressTask("Analyzing Local Snapshots...", 1, p -> {
          p.setIndeterminate(true);
          SessionComponent application = toolbar.application;
          SnapshotCatalog snapshotFiles = application.getSnapshotCatalog();
          // Rescanning before reading the existing snapshots picks up local files added since the
          // catalog was last scanned.
          snapshotFiles.scanDirectories();
          IntSet localSnapshotIndices = new IntSet();
          for (SnapshotFile sf : snapshotFiles.getExistingSnapshots()) {
            localSnapshotIndices.add(sf.index);
          }
          var transferable = new ArrayList<TransferableSnapshot>();
          for (TransferableSnapshot s : allTransferable) {
            // Matching is by index only, so a remote snapshot is hidden whenever any local
            // snapshot has the same index.
            if (!localSnapshotIndices.contains(s.index)) {
              transferable.add(s);
            }
          }
          EventQueue.invokeLater(() -> {
            if (transferable.isEmpty()) {
              MessageDialogs.showInfo("No snapshots to transfer");
              return;
            }
            TransferDialog dialog = new TransferDialog(application.getSnapshotManager(), transferable);
            dialog.showDialog("Transfer Snapshots");
            List<? extends TransferableSnapshot> selected = dialog.selected;
            // An empty selection, as from closing the dialog without choosing, ends the action
            // with no transfer.
            if (selected.size() == 0) {
              return;
            }
            new ProgressTask("Transferring Snapshot(s)...", 1, p2 -> {
              // Sizes are summed so each snapshot gets a share of the 0 to 100 progress range in
              // proportion to its size; sizes 30 and 70 give the ranges 0 to 30 and 30 to 100.
              long totalSize = 0;
              for (TransferableSnapshot i : selected) {
                totalSize += i.size;
              }
              long transferredSize = 0;
              File last = null;

              int index = 0;
              for (int size = selected.size(); index < size; ++index) {
                TransferableSnapshot t = selected.get(index);

                p2.setText("Snapshot " + (index + 1) + " of " + size + ": " + t.name);

                p2.setRange(
                  (int) (transferredSize * 100 / totalSize),
                  (int) ((transferredSize + t.size) * 100 / totalSize)
                );

                // finish runs even when a transfer throws; the exception then leaves the loop, so
                // the remaining snapshots are not transferred.
                try {
                  last = CapturePanel.transferSnapshot(session, t.name, false);
                }
                finally {
                  p2.finish();
                }
                transferredSize += t.size;
              }
              // Only the last transferred file is kept, which is the file the single-snapshot
              // branch offers to open.
              final File finalTransferred = last;
              EventQueue.invokeLater(() -> {
                // A single snapshot gets an Open prompt; several get only a count and a pointer to
                // File | Open Snapshot.
                if (selected.size() == 1) {
                  if (finalTransferred == null) {
                    Checks.fail();
                  }
                  if (MessageDialogs.showOption(
                    "Snapshot was saved to " + FileUtils.getPath(finalTransferred) + ".\nDo you want to open it?",
                    "Acme Observer 2021.6-b257",
                    new String[]{"Open", "Don't Open"}, 0) == 0
                  ) {
                    OpenSnapshotAction.openSnapshot(application, finalTransferred);
                  }
                }
                else {
                  MessageDialogs.showInfo(selected.size()
                    + " snapshots were transferred.\n\nTo access them, " + "use \"File | Open Snapshot...\"");
                }
              });
            });
          });
        });
      });
    });
  }

  @Override
  public void prepare(final @NotNull DataContext context) {
    setEnabled(session.isConnected());
  }

  @NotNull
  public TransferSnapshotPanel newPanel() {
    return new TransferSnapshotPanel(toolbar);
  }

  @Override
  public @NotNull CapturePanel createPopup() {
    return newPanel();
  }

  static final class TransferSnapshotPanel extends CapturePanel {
    public TransferSnapshotPanel(final @NotNull ToolbarPanel toolbar) {
      super(toolbar);
      PanelBuilder capturePanel = new PanelBuilder();
      var savePanel = new LabeledField(
        toolbar.application.getIcons(),
        "Transfer Remote Snapshots",
        capturePanel,
        HelpTopics.EXCESSIVE_GC
      );
      capturePanel.addLine(
        "Transfer from the remote machine the snapshots missing on your local machine.\n\n"
          + "Use this feature to access snapshots automatically created via triggers or the profiler API,"
          + "\nor memory snapshots "
          + "which you did not immediately transfer after you captured them."
      );
      add(savePanel);
    }

    @Override
    protected void refreshContents() {
    }
  }
}
