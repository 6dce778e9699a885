/*
 * Extracts a performance snapshot from the memory snapshot open in the current tab and can then
 * open it. prepare enables the action only when the context yields a tab snapshot database.
 * perform first asks the extractor whether extraction is possible and shows its message and stops
 * if not; otherwise it writes the file inside a progress task, then prompts to open it.
 */
package com.alvero.actions;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.PerformanceSnapshotExtractor;
import com.alvero.ui.ProgressTask;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Checks;
import com.alvero.util.MessageDialogs;

import java.awt.EventQueue;
import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class ExtractPerformanceSnapshotAction extends ToolbarAction {
  @NotNull private final SessionComponent session;

  public ExtractPerformanceSnapshotAction(@NotNull SessionComponent session) {
    this.session = session;
    setText2("Extract Performance Snapshot{a}");
    setDescription("Extract performance snapshot from selected memory snapshot");
  }

  @Override
  public void perform(@NotNull DataContext context) {
    SnapshotDatabase db = DataAccessors.findTabRecord(context);
    if (db == null) Checks.unreachable();

    String message = PerformanceSnapshotExtractor.checkExtractable(db.getHeader());
    // A null message means the snapshot can be extracted.
    if (message != null) {
      MessageDialogs.showInfo(message);
      return;
    }

    new ProgressTask("Saving Performance Snapshot...", 0, monitor -> {
      monitor.setIndeterminate(true);
      File f = PerformanceSnapshotExtractor.createPerformanceSnapshotFile(db);

      // invokeLater puts the open prompt and the opening on the AWT event queue once the file has
      // been written.
      EventQueue.invokeLater(() -> {
        if (PerformanceSnapshotExtractor.askOpenSnapshot()) {
          OpenSnapshotAction.openSnapshot(session, f);
        }
      });
    });
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    SnapshotDatabase db = DataAccessors.findTabRecord(context);
    setEnabled(db != null);
  }
}
